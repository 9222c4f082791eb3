package com.calletro.ocvpnaio;

import java.util.Locale;

/**
 * A VIP plan from /payitems. Its price takes the coupon of AppManager.singleCoupon while that is
 * valid.
 */
public class AioPayItem {

    String sku;
    String desc;
    float price;
    String currency;
    int days;

    public float getWapsPrice() {
        SingleCoupon coupon = AppManager.singleCoupon;
        if (coupon != null && coupon.isValid(System.currentTimeMillis())) {
            return price * coupon.pricePercentage / 100;
        }
        return price;
    }

    public String getPriceForDisplay() {
        return String.format(Locale.US, "%.2f %s", getWapsPrice(), currency);
    }
}
