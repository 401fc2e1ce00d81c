package net.sylaria.common;

/**
 * 数据库相关的常量接口
 */
public interface I_DbConstant {
}
