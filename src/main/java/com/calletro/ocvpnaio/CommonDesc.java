package com.calletro.ocvpnaio;

import java.util.List;
import java.util.Locale;

/**
 * A text for one locale, as the coupon and the announcement give them.
 */
public class CommonDesc {
	String locale;
	String desc;

	// return the desc matching the default locale's country, else the "us" one, else null
	public static String getDesc(List<CommonDesc> descs) {
		String desc = null;
		
		for (CommonDesc aCouponDesc : descs) {
			if (Locale.getDefault().getCountry().equalsIgnoreCase(aCouponDesc.locale)) {
				desc = aCouponDesc.desc;
				return desc;
			}

			// Only the first "us" entry is kept as a fallback. descs must be non-null, and each
			// locale must be non-null once the country fails to match.
			desc = desc == null && aCouponDesc.locale.equalsIgnoreCase("us") ? aCouponDesc.desc : desc;
		}
		
		return desc;
	}
}
