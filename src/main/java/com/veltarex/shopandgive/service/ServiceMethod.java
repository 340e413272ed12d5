/*
 * Lists the backend calls. Each carries a name returned by toString, a cache name exposed by
 * getCacheName, and a relative path appended to the service root. setEndpoint can change the path
 * while baseEndpoint keeps the constructor value, so a per-call path can be built from the base.
 * Enum constants are single shared instances, so a changed endpoint holds for every later use of
 * that constant until set again.
 */
package com.veltarex.shopandgive.service;

public enum ServiceMethod {

        /**
         * The executor sends this call without the outer request's query parameters.
         */
        TOKEN("TOKEN", "token", "token")
        ,
        REGISTER("REGISTER", "profile", "api/v3/giver/register")
        ,
        REGISTER_FEDERATED("REGISTER_FEDERATED", "profile", "api/v3/giver/registerfederated")
        ,
        LOGIN("LOGIN", "profile", "api/v2/giver/login")
        ,
        LOGIN_FEDERATED("LOGIN_FEDERATED", "profile", "api/v2/giver/loginfederated")
        ,
        MERCHANTS_LIST("MERCHANTS_LIST", "merchants", "api/merchants/list")
        ,
        /**
         * Several constants share the path api/v2/giver/ ending in a slash; they reach that bare
         * path unless setEndpoint changed it.
         */
        PROFILE("PROFILE", "profile", "api/v2/giver/")
        ,
        CREATE_CLICKOUT("CREATE_CLICKOUT", "clickout", "api/v2/giver/createclickout")
        ,
        ADD_FAVOURITE("ADD_FAVOURITE", "add_favourite", "api/v2/giver/")
        ,
        REMOVE_FAVOURITE("REMOVE_FAVOURITE", "remove_favourite", "api/v2/giver/")
        ,
        GIVER_MERCHANTS("GIVER_MERCHANTS", "giver_merchants", "api/v2/giver/")
        ,
        /**
         * The channelId query is already part of the path.
         */
        POPULAR("POPULAR", "popular", "api/merchants/popular?channelId=3")
        ,
        RECOMMENDED("RECOMMENDED", "recommended", "api/merchants/recommended?channelId=3")
        ,
        ACHIEVEMENTS("ACHIEVEMENTS", "achievements", "api/v2/giver/")
        ,
        DONATIONS("DONATIONS", "donations", "api/v2/giver/")
        ,
        INSTALLATION("INSTALLATION", "installation", "api/v2/giver/")

        ;

        private String name;
        private String endpoint;
        private String baseEndpoint;
        private String cacheName;

        /**
         * Arguments come as name, cacheName, endpoint; endpoint and baseEndpoint start equal.
         */
        ServiceMethod(String name, String cacheName, String endpoint) {
                this.name = name;
                this.endpoint = endpoint;
                this.baseEndpoint = endpoint;
                this.cacheName = cacheName;
        }

        public void setEndpoint(String endpoint) {
                this.endpoint = endpoint;
        }

        @Override
        public String toString() {
                return name;
        }

        public String getEndpoint() {
                return endpoint;
        }

        public String getBaseEndpoint() {return baseEndpoint; }

        public String getCacheName() { return cacheName;}
}
