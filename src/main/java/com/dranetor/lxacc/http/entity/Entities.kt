/*
 * Shapes Gson fills from the server's JSON: a login answer, main-screen defaults, and one JsonResp
 * per line.
 */
package com.dranetor.lxacc.http.entity

class LoginResp(val username: String, val expire: String, val days: Int)

class MainDefaultValueEntity(val app_record: String?)

class JsonResp(val name: String, val host: String, val port: Int, val password: String, val method: String)
