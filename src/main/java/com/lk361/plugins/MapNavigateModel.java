package com.lk361.plugins;

/**
 * 地图导航参数
 */
public class MapNavigateModel {
    /** 当前纬度 */
    public String currentLat;
    /** 当前经度 */
    public String currentLng;
    /** 目的地 */
    public String destination;
}
