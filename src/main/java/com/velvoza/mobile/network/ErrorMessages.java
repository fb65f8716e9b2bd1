package com.velvoza.mobile.network;

import com.velvoza.mobile.R;

public class ErrorMessages {

    /**
     * Returns resource identifier of the error message
     * depending on the error code
     * @param errorCode
     * @return resource identifier for given error code
     */
    public static int getErrorMessageId(int errorCode) {

        switch (errorCode) {

        case -1:
            return R.string.investigation_error_text_1;

        case -10:
            return R.string.investigation_error_text_10;
        case -11:
            return R.string.investigation_error_text_11;

        case -103:
            return R.string.investigation_error_text_103;
        case -104:
            return R.string.investigation_error_text_104;
        case -105:
            return R.string.investigation_error_text_105;

        case -109:
            return R.string.investigation_error_text_109;
        }

        return R.string.investigation_error_undefined;
    }
}
