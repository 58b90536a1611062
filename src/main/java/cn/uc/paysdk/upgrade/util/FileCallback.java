/*
 * Single-method callback that receives one result value; unzipStream uses it to report each file
 * it has written.
 */
package cn.uc.paysdk.upgrade.util;

public interface FileCallback<T> {
	public void onResult(T t);
}
