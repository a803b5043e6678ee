package org.calterel.rms.rmsdeployer;

import io.vertx.core.AbstractVerticle;

/**
 * Test helper: the smallest verticle that the tests deploy.
 */
public class TestVerticle extends AbstractVerticle {
}
