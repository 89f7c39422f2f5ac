package cn.garrolix.sunny.component.http.model;

import java.io.Serializable;

/**
 * Serializable question with its answer, the asking User and a verified flag stored as a string.
 */
public class SubjectQuestion implements Serializable {
    public String id;
    public String question;
    public String answer;
    public String created;
    public User user;
    public String verified;
}
