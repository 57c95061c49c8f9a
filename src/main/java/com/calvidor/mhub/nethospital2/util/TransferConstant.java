/*
 * Maps each constant to a fixed string, returned by getValue, used as keys for passing bundles,
 * beans, data and images. CONSTANT_1 to CONSTANT_5 map to their own names.
 */
package com.calvidor.mhub.nethospital2.util;

/**
 * 常量
 */
public enum TransferConstant {
	/**
	 * 包裹
	 */
	BUNDLE("bundle"),
	/**
	 * 对象
	 */
	BEAN("bean"),
	/**
	 * 数据
	 */
	DATA("data"),
	/**
	 * 图片包裹
	 */
	IMAGE_BUNDLE("image_bundle"),
	/**
	 * 图片列表
	 */
	IMAGE_LIST("imageList"),
	CONSTANT_1("Constant_1"),
	CONSTANT_2("Constant_2"),
	CONSTANT_3("Constant_3"),
	CONSTANT_4("Constant_4"),
	CONSTANT_5("Constant_5");
	

	private String value;

	private TransferConstant(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

}
