package com.landeza.app

import com.landeza.stubs.BackendStub

/** One backend stand-in per test JVM; the app's ApiClient reads landeza.api.baseUrl once. */
object TestBackend {
    val stub: BackendStub by lazy {
        BackendStub().start().also { System.setProperty("landeza.api.baseUrl", it.baseUrl) }
    }
}

/** The app under Robolectric (robolectric.properties): the stand-in is up before the app builds its API client. */
class TestApplication : LandezaApplication() {
    override fun onCreate() {
        TestBackend.stub
        super.onCreate()
    }
}
