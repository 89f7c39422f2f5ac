/*
 * Serializable response body holding a list of Subject entries in subjects.
 */
package cn.garrolix.sunny.component.http.response;

import cn.garrolix.sunny.component.http.model.Subject;

import java.io.Serializable;
import java.util.List;

public class HomeSubjectResponse implements Serializable {

    public List<Subject> subjects;
}
