/*
 * Holds only string constants, each equal to its own field name.
 */
package com.dalrivio.callcontrol;

/** The OCI responses that carry device tags. */
public class BroadWorksDeviceTags {
	public static final String UserAccessDeviceTagsGetResponse = "UserAccessDeviceTagsGetResponse";
	public static final String GroupAccessDeviceCustomTagGetListResponse = "GroupAccessDeviceCustomTagGetListResponse";
}
