/*
 * ActiveAndroid table illegal_access, one row per recorded access: a required package name and a
 * timestamp.
 */
package com.ixletra.virus.removal.appmasters.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "illegal_access")
public class IllegalAccessInfo extends Model {
    @Column(name = "packageName", notNull = true)
    public String packageName;
    @Column(name = "timeStamp")
    public long timeStamp;
}
