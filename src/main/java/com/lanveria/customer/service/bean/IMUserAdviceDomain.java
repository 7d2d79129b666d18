/*
 * Carries one piece of user feedback (type, text, contact details and picture paths) and turns it
 * into a JSON string through toString.
 */
package com.lanveria.customer.service.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class IMUserAdviceDomain {

    private int advise_type;//建议反馈原因
    private String content;//具体的建议内容
    private String phone;//联系方式
    private String mail;//联系邮箱
    /**
     * The links of pictures already uploaded, and next the client-side temporary paths of those
     * pictures, each held as a single String.
     */
    private String advise_pics;//已经上传的图片链接
    private String advise_tmp_pics;//已经上传的图片的客户端临时路径

    public IMUserAdviceDomain(){

    }

    /**
     * Arguments come in the order content, phone, type, mail, then the two picture fields, which
     * differs from the field order above; swapping two String arguments would not be caught by the
     * compiler.
     */
    public IMUserAdviceDomain(String content, String phone,int advise_type, String mail, String advise_pics, String advise_tmp_pics) {
        this.content = content;
        this.phone = phone;
        this.advise_type = advise_type;
        this.mail = mail;
        this.advise_pics = advise_pics;
        this.advise_tmp_pics = advise_tmp_pics;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public int getAdvise_type() {
        return advise_type;
    }

    public void setAdvise_type(int advise_type) {
        this.advise_type = advise_type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAdvise_pics() {
        return advise_pics;
    }

    public void setAdvise_pics(String advise_pics) {
        this.advise_pics = advise_pics;
    }

    public String getAdvise_tmp_pics() {
        return advise_tmp_pics;
    }

    public void setAdvise_tmp_pics(String advise_tmp_pics) {
        this.advise_tmp_pics = advise_tmp_pics;
    }

    @Override
    public String toString() {
        // Each field is written under its own name. A null String field is dropped from the output
        // rather than written as null, since JSONObject.put removes a key given a null value.
        JSONObject jobj = null;
        try {
            jobj = new JSONObject();
            jobj.put("content", getContent());
            jobj.put("phone", getPhone());
            jobj.put("advise_type", getAdvise_type());
            jobj.put("mail", getMail());
            jobj.put("advise_pics", getAdvise_pics());
            jobj.put("advise_tmp_pics", getAdvise_tmp_pics());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jobj.toString();
    }

}
