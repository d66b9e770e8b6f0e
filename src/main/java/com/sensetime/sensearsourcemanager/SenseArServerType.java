/*
 * Picks the server address; ConfigLoader looks each type up by its name.
 */
package com.sensetime.sensearsourcemanager;

/**
 * 请求后台使用的地址类型
 */
public enum SenseArServerType {
    DomesticServer,
    ForeignServer
}
