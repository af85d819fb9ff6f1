/*
 * ActiveAndroid row in table update_data, keyed by an _id column, holding a required JSON string
 * under a primary key that defaults to primary_key.
 */
package com.ixletra.virus.removal.appmasters.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "update_data", id = "_id")
public class ServerConfigInfo extends Model {
    @Column(name = "primaryKey", notNull = true)
    public String primaryKey = "primary_key";
    @Column(name = "dataJson", notNull = true)
    public String dataJson;
}
