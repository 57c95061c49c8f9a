/*
 * Abstract callback whose execute receives one value of type T.
 */
package com.calvidor.mhub.nethospital2.lib.upgrade;

/**
 * 升级包下载完成后执行的动作，参数为下载完成的UpgradeEntity
 */
public abstract class Action<T> {
    public abstract void execute(T param);
}
