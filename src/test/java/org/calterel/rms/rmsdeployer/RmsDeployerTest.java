/*
 * Runs start and stop on a local Vert.x with a config built in memory, reusing the helpers and
 * identifiers from DeployRecordsTest.
 */
package org.calterel.rms.rmsdeployer;

import static org.calterel.rms.rmsdeployer.DeployRecordsTest.ID;
import static org.calterel.rms.rmsdeployer.DeployRecordsTest.OTHER_ID;
import static org.calterel.rms.rmsdeployer.DeployRecordsTest.call;
import static org.calterel.rms.rmsdeployer.DeployRecordsTest.failure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.Test;

public class RmsDeployerTest {

  /**
   * The first component asks for two instances; the second has no deployOpts and so defaults to
   * one.
   */
  private static JsonObject config(final String otherId) {
    return new JsonObject().put("components", new JsonArray()
        .add(new JsonObject().put("identifier", ID).put("deployOpts", new JsonObject().put("instances", 2)))
        .add(new JsonObject().put("identifier", otherId)));
  }

  @Test
  public void startDeploysAndRecordsComponents() throws Exception {
    final RmsDeployer deployer = new RmsDeployer(Vertx.vertx());
    // start completes with the record count, here one record for each of the two components.
    assertEquals(2, call(f -> deployer.start(RmsDeployer.components(config(OTHER_ID)), f)));
    assertEquals(2, (int) ((JsonObject) call(f -> deployer.records.getRecord(ID, f))).getInteger("instances"));
    assertEquals(1, (int) ((JsonObject) call(f -> deployer.records.getRecord(OTHER_ID, f))).getInteger("instances"));

    call(f -> deployer.stop(f));
    assertEquals(0, call(f -> deployer.records.count(f)));
  }

  @Test
  public void startFailsOnUnknownClass() throws Exception {
    final RmsDeployer deployer = new RmsDeployer(Vertx.vertx());
    // start fails with a message naming the unknown class; stop still runs to undeploy whatever
    // was recorded and to close Vert.x.
    final String message = failure(f -> deployer.start(RmsDeployer.components(config("no.such.Verticle")), f));
    assertTrue(message, message.contains("no.such.Verticle"));
    call(f -> deployer.stop(f));
  }
}
