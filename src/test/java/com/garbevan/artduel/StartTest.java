package com.garbevan.artduel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void launcherOpensLoginAndRegistrationReachesMenu() {
        ActivityMenu menu = register("PAINTER1", "secret1");
        assertNotNull(server.user("PAINTER1"));
        assertEquals(Integer.valueOf(server.user("PAINTER1").id), AppUtils.getUserId(menu));
    }
}
