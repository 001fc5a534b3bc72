package com.belbelor.http.parser;

/**
 * Implementations receive Response.body(), which is null for statuses other than 200 and 502.
 */
public interface Parser<T>{

    /**
     * 原始的String转换成需要的对象
     *
     * @param response String类型数据
     * @return 转化后的对象
     */
    T parse(String response);
}
