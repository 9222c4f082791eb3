package com.calletro.ocvpnaio;

import java.util.List;

public class SingleCoupon {
	String couponCode;
	float pricePercentage;
	
	long startDate;
	long endDate;
	
	String startDateString;
	String endDateString;
	
	List<CommonDesc> descs;
	
	// return the desc matching the default locale's country, else the "us" one, else a default text
	public String getDesc() {
		String desc = CommonDesc.getDesc(descs);
		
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
