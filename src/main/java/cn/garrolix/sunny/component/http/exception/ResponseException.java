package cn.garrolix.sunny.component.http.exception;

/**
 * 服务器返回 success=false 时抛出, message 为服务器的 msg
 */
public class ResponseException extends Exception {

    public ResponseException(String message) {
        super(message);
    }
}
