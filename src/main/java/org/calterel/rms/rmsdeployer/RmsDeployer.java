/*
 * Turns a JSON config into a list of components, starts a local or clustered Vert.x, and then
 * drives DeployRecords through init, deployAll and count as one chain of futures whose result main
 * prints. A shutdown hook runs stop, which undeploys everything recorded and then closes Vert.x.
 * main waits on each asynchronous step through await, and start runs init before anything is
 * deployed or counted.
 */
package org.calterel.rms.rmsdeployer;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.FileUtils;

/**
 * Starts the program: reads the JSON config named by the first argument, deploys its components
 * once each through {@link DeployRecords} and undeploys them again when the JVM shuts down.
 */
public class RmsDeployer {

  private final Vertx vertx;
  /**
   * Package-private so tests can query the records directly; it is bound to the same Vert.x
   * instance as the deployer.
   */
  final DeployRecords records;

  RmsDeployer(final Vertx vertx) {
    this.vertx = vertx;
    this.records = new DeployRecords(vertx);
  }

  /**
   * A config without a components array gives an empty list, and a component without deployOpts
   * gets default options; for example {"identifier": "java:x.Y", "deployOpts": {"instances": 2}}
   * becomes a component that deploys two instances.
   */
  static List<DeployComponent> components(final JsonObject config) {
    final List<DeployComponent> components = new ArrayList<>();
    for (final JsonObject compObj : BaseUtil.jsonArrayToList(config.getJsonArray("components", new JsonArray()), JsonObject.class)) {
      final DeploymentOptions deployOpts = new DeploymentOptions(compObj.getJsonObject("deployOpts", new JsonObject()));
      components.add(new DeployComponent(compObj.getString("identifier"), deployOpts));
    }
    return components;
  }

  /**
   * Initialises the records, deploys the components and completes with the number of recorded
   * components.
   */
  void start(final List<DeployComponent> components, final Future<Integer> future) {
    final Future<Boolean> initFuture = Future.future();
    // Records are shared across nodes when Vert.x is clustered; the Boolean result, false on a
    // repeated init, is ignored and deployment goes ahead either way.
    this.records.init(this.vertx.isClustered(), initFuture);
    // A failure in init or deploy skips the later stages and fails the caller's future with that
    // cause.
    initFuture.compose(initRes -> {
      final Future<Void> deployFuture = Future.future();
      this.records.deployAll(components, deployFuture);
      return deployFuture;
    }).compose(deployRes -> {
      final Future<Integer> countFuture = Future.future();
      this.records.count(countFuture);
      return countFuture;
    }).onComplete(future);
  }

  /**
   * Undeploys what is recorded, then closes Vert.x.
   */
  void stop(final Future<Void> future) {
    final Future<Void> undeployFuture = Future.future();
    this.records.undeployAll(undeployFuture);
    undeployFuture.onComplete(undeployRes -> {
      if (undeployRes.succeeded()) {
        System.out.println("Recorded components undeployed.");
      }
      else {
        System.err.println("Undeploy failed: " + undeployRes.cause().getMessage());
      }
      // Vert.x is closed even after a failed undeploy, so the caller's future reports the close,
      // not the undeploy.
      this.vertx.close(future);
    });
  }

  /**
   * Blocks the calling thread until the future completes; a failure arrives as an
   * ExecutionException whose cause is the future's failure.
   */
  static <T> T await(final Future<T> future) throws InterruptedException, ExecutionException {
    return future.toCompletionStage().toCompletableFuture().get();
  }

  public static void main(final String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("Usage: java org.calterel.rms.rmsdeployer.RmsDeployer CONFIG.json");
      System.exit(1);
    }

    final JsonObject config = new JsonObject(FileUtils.readFileToString(new File(args[0]), StandardCharsets.UTF_8));
    final List<DeployComponent> components = components(config);
    if (components.isEmpty()) {
      System.err.println("No components configured in " + args[0] + "!");
      System.exit(1);
    }

    final Future<Vertx> vertxFuture = Future.future();
    // Falls back to a local Vert.x when the clustered key is absent.
    if (config.getBoolean("clustered", false)) {
      Vertx.clusteredVertx(new VertxOptions(), vertxFuture);
    }
    else {
      vertxFuture.complete(Vertx.vertx());
    }
    final RmsDeployer deployer = new RmsDeployer(await(vertxFuture));
    // Registered before start so that a failed deploy, which calls System.exit and so runs this
    // hook, still undeploys whatever was recorded.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        final Future<Void> stopFuture = Future.future();
        deployer.stop(stopFuture);
        await(stopFuture);
      }
      catch (InterruptedException | ExecutionException ex) {
        System.err.println("Shutdown failed: " + ex.getMessage());
      }
    }));

    final Future<Integer> startFuture = Future.future();
    deployer.start(components, startFuture);
    try {
      System.out.println(await(startFuture) + " components recorded.");
    }
    catch (ExecutionException ex) {
      System.err.println("Deploy failed: " + ex.getCause().getMessage());
      System.exit(1);
    }
  }
}
