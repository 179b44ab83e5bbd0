/*
 * The test app's Application, which raises the database version to 2, plus the user entity mapped
 * to columns, its DAO, and a builder that sets the fields tests vary most.
 */
package com.lormevio.android.database

import com.lormevio.android.base.SApplication
import javax.persistence.Column
import javax.persistence.Table

/**
 * The app as the tests join it: its Application, an entity and the entity's DAO.
 */
class TestApp : SApplication() {
    /**
     * DatabaseTest's upgrade test reopens below this version so that the 1-2 script runs.
     */
    override val databaseVersion = 2
}

@Table(name = "user")
class User {
    @Column(name = "id", updatable = false)
    var id: Long? = null
    @Column(name = "name")
    var name: String? = null
    @Column(name = "age")
    var age: Int? = null
    @Column(name = "active")
    var active: Boolean = false
    @Column(name = "score")
    var score: Double? = null
    @Column(name = "weight")
    var weight: Float? = null
    @Column(name = "level")
    var level: Short? = null
    @Column(name = "grade")
    var grade: Byte? = null
    @Column(name = "tags")
    var tags: Map<String, Any>? = null
    @Column(name = "city")
    var city: String? = null
}

class UserDao : SAndroidDao<User>(User::class.java)

fun user(name: String, age: Int? = null, city: String? = null) = User().also {
    it.name = name
    it.age = age
    it.city = city
}
