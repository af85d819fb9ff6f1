/*
 * ActiveAndroid row in table app_locker that holds nothing but a required package name.
 */
package com.ixletra.virus.removal.appmasters.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name ="app_locker" )
public class LockerApp extends Model {
    @Column(name = "packageName", notNull = true)
    public String packageName;
}
