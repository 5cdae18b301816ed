/*
 * Holds one upload's JPEG bytes together with the user, guid and time sent as headers.
 */
package com.raldetix.client.android.util;

public class UploadData {
    
    public byte[] mData;
    public String mGuid;
    public String mUserId;
    public String mUploadTime;
    public String mChooseType;
}
