/*
 * Serializable process entry with name, pid, memory size and an enabled flag defaulting to true.
 */
package com.ixletra.virus.removal.appmasters.model.pojo;

import java.io.Serializable;

public class TaskInfo implements Serializable {
    public boolean enabled = true;
    public String name;
    public int pid;
    public long memorySize;
}
