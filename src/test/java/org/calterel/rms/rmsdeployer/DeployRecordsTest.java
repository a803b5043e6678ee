/*
 * Runs DeployRecords against real Vert.x instances: a fresh local instance for each test, and two
 * clustered nodes for the shared case. Each asynchronous method is driven through call, which
 * blocks until its future completes, or through failure, which expects it to fail and returns the
 * message. The tests cover use before init, deploying an identifier only once, bulk deploy and
 * undeploy, and records that one node writes and another reads.
 */
package org.calterel.rms.rmsdeployer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.json.JsonObject;
import io.vertx.test.fakecluster.FakeClusterManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DeployRecordsTest {

  /**
   * Both name the same class, one with and one without the java: prefix; the records keep them as
   * separate keys, so deploying both yields two deployments.
   */
  static final String ID = "java:" + TestVerticle.class.getName();
  static final String OTHER_ID = TestVerticle.class.getName();

  private Vertx vertx;
  private DeployRecords records;

  /** Hands a new Future to an asynchronous method and waits for its result. */
  static Object call(final Consumer<Future> method) throws Exception {
    final Future<Object> future = Future.future();
    method.accept(future);
    // A method that never completes surfaces as a TimeoutException after 30 seconds instead of
    // blocking the test run.
    return future.toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);
  }

  static String failure(final Consumer<Future> method) {
    // If the call succeeds, assertThrows fails the test.
    return assertThrows(ExecutionException.class, () -> call(method)).getCause().getMessage();
  }

  @Before
  public void setUp() {
    // A fresh instance for each test keeps the deployment IDs of one test out of another's counts.
    this.vertx = Vertx.vertx();
    this.records = new DeployRecords(this.vertx);
  }

  @After
  public void tearDown() throws Exception {
    call(f -> this.vertx.close(f));
  }

  @Test
  public void initOnce() throws Exception {
    // count fails until init has run; init answers true the first time and false on a repeat.
    assertEquals("DeployRecords should be initialized before using it!", failure(f -> this.records.count(f)));
    assertEquals(true, call(f -> this.records.init(false, f)));
    assertEquals(false, call(f -> this.records.init(false, f)));
  }

  @Test
  public void deployRecordsOnce() throws Exception {
    call(f -> this.records.init(false, f));
    assertEquals(true, call(f -> this.records.deploy(ID, new DeploymentOptions().setInstances(2), f)));
    final JsonObject record = (JsonObject) call(f -> this.records.getRecord(ID, f));
    // The record holds the Vert.x deployment ID plus the worker flag and instance count taken from
    // the options.
    assertTrue(this.vertx.deploymentIDs().contains(record.getString("deployId")));
    assertEquals(false, record.getBoolean("isWorker"));
    assertEquals(2, (int) record.getInteger("instances"));
    // A recorded identifier is not deployed again, whatever the options; the two instances share
    // one deployment ID, so the size stays 1.
    assertEquals(false, call(f -> this.records.deploy(ID, new DeploymentOptions(), f)));
    assertEquals(1, this.vertx.deploymentIDs().size());
    assertEquals("Record not found!", failure(f -> this.records.getRecord(OTHER_ID, f)));
    assertEquals(1, call(f -> this.records.count(f)));

    assertEquals(true, call(f -> this.records.undeploy(ID, f)));
    assertTrue(this.vertx.deploymentIDs().isEmpty());
    assertEquals(0, call(f -> this.records.count(f)));
    // Undeploying an identifier that is no longer recorded fails.
    failure(f -> this.records.undeploy(ID, f));
  }

  @Test
  public void deployAllAndUndeployAll() throws Exception {
    call(f -> this.records.init(false, f));
    call(f -> this.records.deployAll(Arrays.asList(new DeployComponent(ID, new DeploymentOptions()),
        new DeployComponent(OTHER_ID, new DeploymentOptions())), f));
    assertEquals(2, call(f -> this.records.count(f)));
    assertEquals(2, this.vertx.deploymentIDs().size());

    call(f -> this.records.undeployAll(f));
    assertEquals(0, call(f -> this.records.count(f)));
    assertTrue(this.vertx.deploymentIDs().isEmpty());
    // With nothing recorded or listed, both complete at once.
    call(f -> this.records.undeployAll(f));
    call(f -> this.records.deployAll(Collections.emptyList(), f));

    final String message = failure(f -> this.records.deployAll(Arrays.asList(new DeployComponent(ID, new DeploymentOptions()),
        new DeployComponent("java:no.such.Verticle", new DeploymentOptions())), f));
    assertTrue(message, message.contains("no.such.Verticle"));
  }

  @Test
  public void clusteredDeployOnceAcrossNodes() throws Exception {
    // FakeClusterManager instances in one JVM join the same in-memory cluster, so these two nodes
    // share records.
    final Vertx node1 = (Vertx) call(f -> Vertx.clusteredVertx(new VertxOptions().setClusterManager(new FakeClusterManager()), f));
    final Vertx node2 = (Vertx) call(f -> Vertx.clusteredVertx(new VertxOptions().setClusterManager(new FakeClusterManager()), f));
    try {
      final DeployRecords records1 = new DeployRecords(node1);
      final DeployRecords records2 = new DeployRecords(node2);
      assertEquals(true, call(f -> records1.init(true, f)));
      assertEquals(true, call(f -> records2.init(true, f)));

      assertEquals(true, call(f -> records1.deploy(ID, new DeploymentOptions(), f)));
      final JsonObject record = (JsonObject) call(f -> records2.getRecord(ID, f));
      // The record written through node1 is visible through node2, but the deployment itself
      // exists only on node1.
      assertTrue(node1.deploymentIDs().contains(record.getString("deployId")));
      assertEquals(1, call(f -> records2.count(f)));
      // node2 sees the existing record and deploys nothing.
      assertEquals(false, call(f -> records2.deploy(ID, new DeploymentOptions(), f)));
      assertTrue(node2.deploymentIDs().isEmpty());

      assertEquals(true, call(f -> records1.undeploy(ID, f)));
      // Undeploying through node1 removes the shared record for node2 as well.
      assertEquals("Record not found!", failure(f -> records2.getRecord(ID, f)));
      assertEquals(0, call(f -> records2.count(f)));
      call(f -> records2.undeployAll(f));
      call(f -> records2.deployAll(Collections.emptyList(), f));
    }
    finally {
      // Closed in finally so that a failed assertion does not leave cluster threads running.
      call(f -> node1.close(f));
      call(f -> node2.close(f));
    }
  }
}
