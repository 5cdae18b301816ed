/*
 * Turns a scanned barcode into an ISBN result only when it is a 13-character EAN-13 code.
 */
package com.raldetix.client.android.result;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

/**
 * Parses a ISBN code as a book number.
 */
public class ISBNResultParser extends ResultParser {

  private ISBNResultParser() {
    // do nothing
  }

  public static ISBNParsedResult parse(Result result) {
    BarcodeFormat format = result.getBarcodeFormat();
    if (!BarcodeFormat.EAN_13.equals(format)) {
      return null;
    }
    String rawText = result.getText();
    if (rawText == null) {
      return null;
    }
    int length = rawText.length();
    if (length != 13) {
      return null;
    }
    // Only Bookland prefixes pass, so 9780306406157 yields a result while 4006381333931 returns
    // null.
    if (!rawText.startsWith("978") && !rawText.startsWith("979")) {
      return null;
    }
    return new ISBNParsedResult(rawText);
  }

}
