/*
 * Holds one file part for a form upload: the bytes, the file name, the form field name the server
 * matches on, and a content type. Setters return this so calls can be chained.
 */
package com.raldetix.client.android.yiyouhui.http;

/**
 * 可上传的表单文件
 *
 */
public class FormFile {
    /** &nbsp;&nbsp;&nbsp;&nbsp;上传文件的数据*/
    private byte[] data;
    /** &nbsp;&nbsp;&nbsp;&nbsp;文件名*/
    private String fileName;
    /** &nbsp;&nbsp;&nbsp;&nbsp;表单类型中的 Name="name"中的属性值 ， 即服务器要识别的对应的属性值 后面name都指这个值 
     * e.g html &lt;input type="file" name="img"&gt;&lt;/input&gt;
     * 表单域值的属性值为img，这个值为img */
    private String formName;
    /** &nbsp;&nbsp;&nbsp;&nbsp;内容类型默认为application/octet-stream*/
    private String contentType = "application/octet-stream";
    
    
    /**
     * Leaves data, fileName and formName null, while contentType keeps application/octet-stream.
     */
    public FormFile() {
        super();
    }
    /**
     *  构造器，直接提供一个File的二进制数组
     * @param   fileName 文件名
     * @param fileData 文件数据的字节数组
     * @param formName 表单域值名称
     * @param contentType 内容类型
     */
    public FormFile(String fileName, byte[] fileData, String formName, String contentType) {
        super();
        this.data = fileData;
        this.fileName = fileName;
        this.formName = formName;
        
        // A null contentType keeps the default here, but setContentType stores null as given.
        if(contentType!=null) this.contentType = contentType;
        
    }
    
    public String getContentType() {
        return contentType;
    }
    public byte[] getData() {
        return data;
    }
    public String getFileName() {
        return fileName;
    }
    public String getFormName() {
        return formName;
    }
    public FormFile setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }
    public FormFile setData(byte[] data) {
        this.data = data;
        return this;
    }
    public FormFile setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }
    public FormFile setFormName(String formName) {
        this.formName = formName;
        return this;
    }   
    
    
    /**
     * A null data array is reported as 0 bytes instead of failing.
     */
    public String toString() {
        return super.toString()+" [ contentType=" + this.getContentType() 
        + ", fileName=" + this.getFileName() 
        + ", formName=" + this.getFormName() 
        +", data.length=" + (this.getData() == null ? 0 : this.getData().length) + " bytes ]";
    }
    

    
}
