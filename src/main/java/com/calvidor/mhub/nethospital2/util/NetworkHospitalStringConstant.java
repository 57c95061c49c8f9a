package com.calvidor.mhub.nethospital2.util;

/**
 * 远程就医业务接口相关的常量
 */

public enum  NetworkHospitalStringConstant {
	/**
	 * 档案id
	 */
	ARCHIVE_ID("ArchiveId"),
	/**
	 * 患者id
	 */
	PATIENT_ID("PatientId"),
	/**
	 * 患者全名
	 */
	PATIENT_FULL_NAME("PatientFullName"),
	/**
	 * 描述
	 */
	DESCRIPTION("Description"),
	/**
	 * 档案类型
	 */
	ARCHIVE_TYPE("ArchiveType"),
	/**
	 * 档案时间
	 */
	ARCHIVE_TIME("ArchiveTime"),
	/**
	 * 档案地址
	 */
	VIEW_URL("ViewUrl"),
	/**
	 * 数据
	 */
	DATA("Data"),
	/**
	 * 标题
	 */
	TITLE("Title"),
	/**
	 * 数据来源
	 */
	DATA_SOURCE("DataSource"),
	/**
	 * 子档案类型
	 */
	SUBATYPE("SubAType"),
	/**
	 * 资源类型
	 */
	SOURCE_TYPE("SourceType"),
	/**
	 * 打开方式
	 */
	OPEN_MODE("OpenMode"),
	/**
	 * 机构id
	 */
	ORG_ID("OrgId"),
	/**
	 * 医生id
	 */
	DOCTOR_ID("DoctorId"),
	/**
	 * 链接文本
	 */
	LINK_TEXT("LinkText"),
	/**
	 * 返回消息
	 */
	RETURN_MSG("ReturnMsg"),
	/**
	 * 返回的数据
	 */
	RETUTN_DATA("ReturnData"),
	/**
	 * 错误码
	 */
	ERROR_CODE("ErrorCode"),
	/**
	 * 头像
	 */
	ICON("Icon"),
	/**
	 * 会话ID
	 */
	DYNAMIC_ID("DynamicId"),
	/**
	 * 照片数据
	 */
	PHOTO_DATA("PhotoData"),
	/**
	 * 内容
	 */
	CONTENT("Content");
	
	
	
	

	/**
	 * The exact, case-sensitive field name used by the remote interface; changing it breaks
	 * matching with that interface.
	 */
	private String stringValue;
	
	/**构造器
	 * @param stringValue
	 */
	private NetworkHospitalStringConstant (String stringValue){
		this.stringValue = stringValue;
	}
	
	
	/**
	 * Callers use this string, not the constant's name.
	 */
	public String getValue(){
		
		return stringValue;
	}
}
