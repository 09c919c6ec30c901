/*
 * Key-list reply that CopyOfHomeFragment parses with Gson, so field names must match the JSON
 * keys.
 */
package com.brirovio.bean;

import java.util.List;

public class KeyInfoBean {

    public List<DataBean> data;
    public String phoneNum;
    public String identity;
    public String message;
    public String status_code;

    public class DataBean {

        public String keyId;
        public String keyName;
        public String community;

    }
}
