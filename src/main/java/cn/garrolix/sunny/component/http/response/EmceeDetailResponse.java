/*
 * Serializable response body holding a list of EmceeComment entries in its comments field.
 */
package cn.garrolix.sunny.component.http.response;

import cn.garrolix.sunny.component.http.model.EmceeComment;

import java.io.Serializable;
import java.util.List;

public class EmceeDetailResponse implements Serializable {

    public List<EmceeComment> comments;
}
