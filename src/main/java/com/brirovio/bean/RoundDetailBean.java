/*
 * Reply whose data splits entries into a user list and an all list. UserBean and AllBean are
 * separate classes with the same four fields: address, id, name and type.
 */
package com.brirovio.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class RoundDetailBean {

    public DataBean data;
    public String message;
    public String status_code;

    public static class DataBean implements Serializable {

        public ArrayList<UserBean> user;
        public ArrayList<AllBean> all;

        public static class UserBean {
            public String address;
            public String id;
            public String name;
            public String type;
        }

        public static class AllBean {
            public String address;
            public String id;
            public String name;
            public String type;
        }
    }
}
