package com.calletro.ocvpnaio;

import java.util.List;
import java.util.Locale;

public class SingleCoupon {
	String couponCode;
	float pricePercentage;
	
	long startDate;
	long endDate;
	
	String startDateString;
	String endDateString;
	
	List<CouponDesc> descs;
	
	// return the desc matching the default locale's country, else the "us" one, else a default text
	public String getDesc() {
		String desc = null;
		
		for (CouponDesc aCouponDesc : descs) {
			if (Locale.getDefault().getCountry().equalsIgnoreCase(aCouponDesc.locale)) {
				desc = aCouponDesc.desc;
				return desc;
			}

			// Only the first "us" entry is kept as a fallback. descs must be non-null, and each
			// locale must be non-null once the country fails to match.
			desc = desc == null && aCouponDesc.locale.equalsIgnoreCase("us") ? aCouponDesc.desc : desc;
		}
		
		if (desc == null) {
			desc = "Limited Time Discount!";
		}
		
		return desc;
	}
	
	public boolean isValid(long timeStamp) {
		// Both ends are exclusive, so a timestamp equal to startDate or endDate is invalid.
		return timeStamp < this.endDate && timeStamp > this.startDate;
	}
}
