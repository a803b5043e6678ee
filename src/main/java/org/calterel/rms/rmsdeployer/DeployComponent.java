/*
 * Pairs a string identifier with Vert.x DeploymentOptions. Both are set in the constructor and
 * only read back, and the options are held by reference.
 */
package org.calterel.rms.rmsdeployer;

import io.vertx.core.DeploymentOptions;

public class DeployComponent {

  private String identifier;
  private DeploymentOptions deployOpts;

  public DeployComponent(final String identifier, final DeploymentOptions deployOpts) {
    this.identifier = identifier;
    this.deployOpts = deployOpts;
  }

  public String getIdentifier() {
    return identifier;
  }

  public DeploymentOptions getDeployOpts() {
    return deployOpts;
  }
}
