/*
 * Carries a singer query and the server request type to use, and decides when two such parameters
 * count as equal.
 */
package com.cynonex.Common.Operation.SingerOperation;

import com.cynonex.Common.Operation.OperationUtils;
import com.cynonex.Common.model.RequestParams;
import com.cynonex.EvUtils.EvSDKRequest;

public class SingerOperationParam extends EvSDKRequest.OperationParam {
	public enum RequestType {
		SingerRequestType_D302, 
		SingerRequestType_D324, 
		SingerRequestType_None,
	};
	
	public RequestParams.SingerQueryParam request = null;
	/**
	 * Stays None unless the caller sets it, and the online operation sends nothing for None.
	 */
	public RequestType requestType = RequestType.SingerRequestType_None;	
	
	public SingerOperationParam(RequestParams.SingerQueryParam request) {
		this.request = request;
	}
	
	public SingerOperationParam() {
	}
	
	@Override
	public boolean paramIsEqual(EvSDKRequest.OperationParam p) {
		// Equality requires base equality, the same class and matching songsterTypeId, searchKey
		// and extraKey. Other query fields and requestType are not compared, so two pages of one
		// query compare equal.
		if (! super.paramIsEqual(p)) {
			return false;
		}
		if (! (p instanceof SingerOperationParam)) {
			return false;
		}
		SingerOperationParam pa = (SingerOperationParam) p;

		// Exactly one null request means unequal, and both null means equal.
		if (request == null && pa.request != null 
				|| request != null && pa.request == null) {
			return false;
		}
		
		if (request == null && pa.request == null) {
			return true;
		}
		
		if (!OperationUtils.isEqual(request.songsterTypeId, pa.request.songsterTypeId)) {
			return false;
		}
		if (!OperationUtils.isEqual(request.searchKey, pa.request.searchKey)) {
			return false;
		}
		if (!OperationUtils.isEqual(request.extraKey, pa.request.extraKey)) {
			return false;
		}

		return true;
	}
};
