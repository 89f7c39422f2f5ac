/*
 * Serializable response body holding a list of Emcee entries in emcees.
 */
package cn.garrolix.sunny.component.http.response;

import cn.garrolix.sunny.component.http.model.Emcee;

import java.io.Serializable;
import java.util.List;

public class EmceeResponse implements Serializable {

    public List<Emcee> emcees;
}
