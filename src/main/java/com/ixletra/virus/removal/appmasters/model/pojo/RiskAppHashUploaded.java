/*
 * ActiveAndroid row in table riskapp_hashcode_uplaoded that stores one required app hash string.
 */
package com.ixletra.virus.removal.appmasters.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "riskapp_hashcode_uplaoded")
public class RiskAppHashUploaded extends Model {
    @Column(name = "appHashcode" , notNull = true)
    public String appHashcode;
}
