package com.vmware.cloud.usgmtr.snippet

import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

import com.vmware.cloud.usgmtr.RunState

object LoginTest {
  @BeforeClass def start(): Unit = WebApp.freshDatabase()
}

/** J1-J3: log in (local user), the pages' gates, log out, expiry of a login. */
class LoginTest {
  @Test def anAdministratorLogsInToTheManagePageAndOut(): Unit = {
    val b = new Browser
    assertEquals("/index", b.get("/manage").path)
    assertTrue(b.get("/").submit("submit", "userName" -> "admin", "password" -> "wrong").text.contains("Login failed"))
    val manage = b.get("/").submit("submit", "userName" -> "admin", "password" -> WebApp.Password)
    assertEquals("/manage", manage.path)
    assertTrue(manage.text.contains("Service Provider"))
    assertEquals("/index", b.get("/logout").path)
    assertEquals("/index", b.get("/reports").path)
  }

  @Test def anExpiredLoginIsLoggedOutAtTheNextPage(): Unit = {
    val b = WebApp.admin()
    assertEquals("/customers", b.get("/customers").path)
    RunState.loggedInUsers.values.foreach(_.expiresAt = DateTime.now.minusSeconds(1))
    assertEquals("/index", b.get("/customers").path)
  }
}
