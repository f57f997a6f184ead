/*
 * Names the Topics table and its columns; ORDER maps to tab_order.
 */
package com.dratebex.dailyPictureQuotes.database

enum class Topics(val rep: String) {
    NAME("Topics"),
    FIELD_ID("_id"),
    LABEL("label"),
    VALUE("value"),
    CAN_DELETE("can_delete"),
    ENABLE("enable"),
    ORDER("tab_order")
}
