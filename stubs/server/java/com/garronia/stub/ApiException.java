// Stand-in backend: a status-0 answer {"status":0,"error":{"code":...,"detail":...}}.
package com.garronia.stub;

public class ApiException extends Exception {
    public final String code;

    public ApiException(String code, String detail) {
        super(detail);
        this.code = code;
    }
}
