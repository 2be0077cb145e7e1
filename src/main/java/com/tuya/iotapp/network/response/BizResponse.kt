package com.tuya.iotapp.network.response

/**
 * The server's JSON envelope: {"code","msg","success","result","t"}.
 */
class BizResponse(
    var code: Int,
    var msg: String?,
    var success: Boolean,
    var result: Any?,
    var t: Long
)
