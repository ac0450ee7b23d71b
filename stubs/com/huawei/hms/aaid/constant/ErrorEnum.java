package com.huawei.hms.aaid.constant;

import com.huawei.hms.common.ApiException;

/**
 * Stand-in for the push SDK's error list: the errors this library reports. SUCCESS has the
 * external code 0 and every error its own non-zero code.
 */
public enum ErrorEnum {
    SUCCESS,
    ERROR_NO_NETWORK,
    ERROR_NO_TOKEN,
    ERROR_NO_RIGHT,
    ERROR_TOKEN_DECRYPT,
    ERROR_NOT_ALLOW_CROSS_APPLY,
    ERROR_INVALID_PARAMETERS,
    ERROR_MULTISENDER_NO_RIGHT,
    ERROR_PUSH_SERVER,
    ERROR_INTERNAL_ERROR,
    ERROR_STORAGE_LOCATION_EMPTY,
    ERROR_FETCH_DOMAIN_FAILED,
    ERROR_BUILD_CONTENT_ERROR,
    ERROR_GET_3RD_PARTY_TOKEN_FAILED,
    ERROR_TOPIC_SEND,
    ERROR_ARGUMENTS_INVALID,
    ERROR_TOKENSIGN_VALID,
    ERROR_NO_TOKENSIGN,
    ERROR_TOPIC_EXCEED;

    /**
     * In this stub the external code is the ordinal, so reordering constants changes codes; the
     * push SDK's enum gives each constant a fixed code.
     */
    public int getExternalCode() {
        return ordinal();
    }

    public ApiException toApiException() {
        return new ApiException(getExternalCode(), name());
    }
}
