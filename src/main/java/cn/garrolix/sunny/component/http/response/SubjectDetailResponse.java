/*
 * Serializable response body holding SubjectQuestion entries in a field declared as LinkedList.
 */
package cn.garrolix.sunny.component.http.response;

import cn.garrolix.sunny.component.http.model.SubjectQuestion;

import java.io.Serializable;
import java.util.LinkedList;

public class SubjectDetailResponse implements Serializable {

    public LinkedList<SubjectQuestion> questions;
}
