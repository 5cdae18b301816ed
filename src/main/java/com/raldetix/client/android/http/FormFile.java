/*
 * Describes one file part of a form submission: its bytes, the form field name, the file name and
 * a content type that defaults to application/octet-stream. Setters return this so calls can be
 * chained.
 */
package com.raldetix.client.android.http;

public class FormFile
{
    // 缓存文件数据
    private byte[] data;
    private String contentType = "application/octet-stream"; // 内容类型
    private String fileName;// 上传文件名
    private String formName; // 表单元素的名称

    public FormFile()
    {
    }

    public FormFile(String fileName, byte[] data, String formName, String contentType)
    {
        // The array is stored as passed, not copied, so later changes made by the caller show
        // through getData.
        this.data = data;
        this.fileName = fileName;
        this.formName = formName;
        // A null contentType keeps the octet-stream default, whereas setContentType stores
        // whatever it is given, null included.
        if (contentType != null)
            this.contentType = contentType;
    }

    public String getContentType()
    {
        return contentType;
    }

    public byte[] getData()
    {
        return data;
    }

    public String getFileName()
    {
        return fileName;
    }

    public String getFormName()
    {
        return formName;
    }

    public FormFile setContentType(String contentType)
    {
        this.contentType = contentType;
        return this;
    }

    public FormFile setData(byte[] data)
    {
        this.data = data;
        return this;
    }

    public FormFile setFileName(String fileName)
    {
        this.fileName = fileName;
        return this;
    }

    public FormFile setFormName(String formName)
    {
        this.formName = formName;
        return this;
    }

    @Override
    public String toString()
    {
        // Starts from Object.toString, so the output begins with the class name and hash code
        // before the bracketed fields.
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append(" [");
        sb.append(" contentType=").append(getContentType());
        sb.append(", fileName=").append(getFileName());
        sb.append(", formName=").append(getFormName());
        sb.append(", data.length=").append(getData().length).append(" bytes");
        sb.append(" ]");
        return sb.toString();
    }
}
