/*
 * Static URL constants; items and itemsUrl are parallel arrays, each page paired with the URL at
 * its index.
 */
package com.raldetix.client.android.zxing;

public class BubbleItems {
    public static String CUPPON_NEAR_URL = "http://m.shop.example/v3/yyh/getCouponNear";
  public static String[] items = { "boutique.html", "hd.html" };
  public static String[] itemsUrl = { "http://n.shop.example/boutique.html", "http://m.shop.example/v3/hd.html" };
}
