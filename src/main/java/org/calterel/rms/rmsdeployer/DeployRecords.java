/*
 * Keeps one JSON record per deployed verticle identifier, holding its deployment id, worker flag
 * and instance count. The records live either in a local shared map or in a cluster-wide async
 * map, and init picks which one. Every other method checks whether localRecords is null to decide
 * which path to take. In clustered mode, each public operation first takes a cluster-wide lock,
 * then runs deferredDeploy or deferredUndeploy, which return jdeferred promises, and releases the
 * lock once they settle. count, deploy, undeploy, deployAll and undeployAll fail at once if init
 * has not set a map.
 */
package org.calterel.rms.rmsdeployer;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.AsyncMap;
import io.vertx.core.shareddata.LocalMap;
import io.vertx.core.shareddata.Lock;
import io.vertx.core.shareddata.SharedData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdeferred.Deferred;
import org.jdeferred.DeferredManager;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;

public class DeployRecords {
	/**
	 * Name of the cluster-wide lock that clustered callers hold around a whole lookup, deploy and
	 * store sequence, so two nodes cannot both see a missing record and deploy the same
	 * identifier.
	 */
	private final String RECORDS_LOCK_NAME = "org.calterel.rms.rmsdeployer.deploylock";
	/**
	 * The same name is used for the local map and the cluster-wide map, and each value is the JSON
	 * string of a record keyed by component identifier.
	 */
	private final String RECORDS_MAP_NAME = "org.calterel.rms.rmsdeployer.deployrecords";
	
	private Vertx vertx;
	private SharedData sharedData;
	/**
	 * After init, exactly one of these two maps is non-null, and that choice fixes local or
	 * clustered mode for the life of the object.
	 */
	private LocalMap<String, String> localRecords;
	private AsyncMap<String, String> clusterRecords;

 	/**
     * constructor
     * @param vertx the Vert.x instance
     * 
     */
	DeployRecords(Vertx vertx) {
		this.vertx = vertx;
		this.sharedData = vertx.sharedData();
		this.localRecords = null;
		this.clusterRecords = null;
	}
	
	/**
	 * Reads and parses one record under the cluster lock, and fails with "Record not found!" when
	 * the key is absent.
	 */
	private void getClusterRecord(String id, Future<JsonObject> future) {
		this.sharedData.getLock(this.RECORDS_LOCK_NAME, lockRes -> {
			if (lockRes.succeeded()) {
				Lock asyncLock = lockRes.result();
				this.clusterRecords.get(id, getRes -> {
					if (getRes.succeeded()) {
						String record = getRes.result();
						if (null == record) {
							future.fail("Record not found!");
						} else {
							future.complete(new JsonObject(record));
						}
					} else {
						future.fail(getRes.cause());
					}
					// Released inside the get callback, so the lock is held until the future has
					// been settled in either branch.
					asyncLock.release();
				});
			} else {
				future.fail(lockRes.cause());
			}
		});
	}
	
	/**
	 * Resolves true after a new deployment has been recorded, false when a record already exists
	 * (nothing is deployed), and rejects with an Exception wrapping the Vert.x cause. It takes no
	 * lock itself, so clustered callers must already hold RECORDS_LOCK_NAME.
	 */
	private Promise<Boolean, Exception, Double> deferredDeploy(String id, DeploymentOptions deployOpts){
		Deferred<Boolean, Exception, Double> deferred = new DeferredObject<>();
		if (null == this.localRecords) {
			this.clusterRecords.get(id, getRes -> {
				// A missing key gives a null result, which leads to a deployment; an existing
				// record short-circuits to false.
				if (null == getRes.result()) {
					this.vertx.deployVerticle(id, deployOpts, deployRes -> {
						if (deployRes.succeeded()) {
							// With default DeploymentOptions this yields {"deployId":"<id from
							// Vert.x>","isWorker":false,"instances":1}.
							JsonObject record = new JsonObject();
							record
							.put("deployId", deployRes.result())
							.put("isWorker", deployOpts.isWorker())
							.put("instances", deployOpts.getInstances());
							// The promise settles only after the put finishes, so a caller that
							// releases the lock on resolution leaves the record visible to the
							// next lock holder.
							this.clusterRecords.put(id, record.toString(), putRes -> {
								if (putRes.succeeded()) {
									deferred.resolve(true);
								} else {
									deferred.reject(new Exception(putRes.cause()));
								}
							});
						} else {
							deferred.reject(new Exception(deployRes.cause()));
						}
					});
				} else {
					deferred.resolve(false);
				}
			});
			return deferred.promise();
		}
		
		// Local path: a duplicate identifier resolves false synchronously without calling
		// deployVerticle.
		String deployRec = this.localRecords.get(id); 
		if (null != deployRec) {
			deferred.resolve(false);
			return deferred.promise();
		}
		
		this.vertx.deployVerticle(id, deployOpts, deployRes -> {
			if (deployRes.succeeded()) {
				JsonObject record = new JsonObject();
				record
				.put("deployId", deployRes.result())
				.put("isWorker", deployOpts.isWorker())
				.put("instances", deployOpts.getInstances());
				// The entry is written only after deployment succeeds, so a failed deploy leaves
				// no record and a later call will try again.
				this.localRecords.put(id, record.toString());
				deferred.resolve(true);
			} else {
				deferred.reject(new Exception(deployRes.cause()));
			}
		});
		return deferred.promise();
	}

	/**
	 * Finds the record, undeploys by its stored deployId, then drops the record. An unknown
	 * identifier rejects with an Exception that has no cause.
	 */
	private Promise<Boolean, Exception, Double> deferredUndeploy(String id){
		Deferred<Boolean, Exception, Double> deferred = new DeferredObject<>();
		if (null == this.localRecords) {
			this.clusterRecords.get(id, getRes -> {
				if (null != getRes.result()) {
					String recStr = getRes.result();
					JsonObject record = new JsonObject(recStr);
					String deployId = record.getString("deployId");
					this.vertx.undeploy(deployId, undeployRes -> {
						if (undeployRes.succeeded()) {
							// Resolves true once removal finishes, whatever removeRes reports.
							this.clusterRecords.remove(id, removeRes -> {
								deferred.resolve(true);
							});
						} else {
							deferred.reject(new Exception(undeployRes.cause()));
						}
					});
				} else {
					deferred.reject(new Exception("Component '" + id + "' is not deployed!"));
				}
			});
			return deferred.promise();
		}

		String deployRec = this.localRecords.get(id); 
		if (null == deployRec) {
			deferred.reject(new Exception("Component '" + id + "' is not deployed!"));
			return deferred.promise();
		}
		JsonObject record = new JsonObject(deployRec);
		String deployId = record.getString("deployId");
		this.vertx.undeploy(deployId, undeployRes -> {
			if (undeployRes.succeeded()) {
				// On undeploy failure the entry is kept, so the component still counts as
				// deployed.
				this.localRecords.remove(id);
				deferred.resolve(true);
			} else {
				deferred.reject(new Exception(undeployRes.cause()));
			}
		});
		return deferred.promise();
	}

	Boolean isInitialized() {
		return (null != this.localRecords || null != this.clusterRecords);
	}
	
	/**
	 * Clustered mode reads the map size under the lock; local mode completes synchronously.
	 */
	void count(Future<Integer> future) {
		if (!this.isInitialized()) {
			future.fail("DeployRecords should be initialized before using it!");
			return;
		}
		
		if (null == this.localRecords) {
			this.sharedData.getLock(this.RECORDS_LOCK_NAME, lockRes -> {
				if (lockRes.succeeded()) {
					Lock asyncLock = lockRes.result();
					this.clusterRecords.size(sizeRes -> {
						if (sizeRes.succeeded()) {
							future.complete(sizeRes.result());
						} else {
							future.fail(sizeRes.cause());
						}
						asyncLock.release();
					});
				} else {
					future.fail(lockRes.cause());
				}
			});
			return;
		}

		future.complete(this.localRecords.size());
	}
	
	/**
	 * A second call completes with false and changes nothing, so the mode chosen by the first
	 * isClustered value stays fixed.
	 */
	void init(Boolean isClustered, Future<Boolean> future) {
		if (this.isInitialized()) {
			future.complete(false);
			return;
		}
		
		if (isClustered) {
			this.sharedData.getLock(this.RECORDS_LOCK_NAME, lockRes -> {
				if (lockRes.succeeded()) {
					Lock asyncLock = lockRes.result();
					
					// The map handle is stored before the future completes, so callers chaining on
					// the future find the object initialized.
					this.sharedData.<String, String>getClusterWideMap(this.RECORDS_MAP_NAME, mapRes -> {
						if (mapRes.succeeded()) {
							this.clusterRecords = mapRes.result();
							future.complete(true);
						} else {
							future.fail(mapRes.cause());
						}
						
						asyncLock.release();
					});
				} else {
					future.fail(lockRes.cause());
				}
			});
			return;
		}
		
		this.localRecords = this.sharedData.getLocalMap(this.RECORDS_MAP_NAME);
		future.complete(true);
		return;
	}

	/**
	 * Local path parses the stored string; clustered path delegates to getClusterRecord, which
	 * takes the lock.
	 */
	void getRecord(String id, Future<JsonObject> future) {
		if (null == this.localRecords) {
			this.getClusterRecord(id, future);
			return;
		}
		
		String recStr = this.localRecords.get(id); 
		if (null == recStr) {
			future.fail("Record not found!");
			return;
		}
		
		JsonObject record = new JsonObject(recStr);
		future.complete(record);
		return;
	}

	/**
	 * Completes with the Boolean from deferredDeploy: false means the identifier was already
	 * recorded.
	 */
	void deploy(String id, DeploymentOptions deployOpts, Future<Boolean> future) {
		if (!this.isInitialized()) {
			future.fail("DeployRecords should be initialized before using it!");
			return;
		}

		if (null == this.localRecords) {
			this.sharedData.getLock(this.RECORDS_LOCK_NAME, lockRes -> {
				if (lockRes.succeeded()) {
					Lock asyncLock = lockRes.result();
					Promise<Boolean, Exception, Double> promise = this.deferredDeploy(id, deployOpts);
					promise
					.done(doneRes -> {
						future.complete(doneRes);
						asyncLock.release();
					})
					.fail(failRes -> {
						// Unwraps the Exception built in deferredDeploy, so the future fails with
						// the original Vert.x cause.
						future.fail(failRes.getCause());
						asyncLock.release();
					});
				} else {
					future.fail(lockRes.cause());
				}
			});
			return;
		}
		
		Promise<Boolean, Exception, Double> promise = this.deferredDeploy(id, deployOpts);
		promise
		.done(doneRes -> {
			future.complete(doneRes);
		})
		.fail(failRes -> {
			future.fail(failRes.getCause());
		});
	}

	void undeploy(String id, Future<Boolean> future) {
		if (!this.isInitialized()) {
			future.fail("DeployRecords should be initialized before using it!");
			return;
		}

		if (null == this.localRecords) {
			this.sharedData.getLock(this.RECORDS_LOCK_NAME, lockRes -> {
				if (lockRes.succeeded()) {
					Lock asyncLock = lockRes.result();
					Promise<Boolean, Exception, Double> promise = this.deferredUndeploy(id);
					promise
					.done(doneRes -> {
						future.complete(doneRes);
						asyncLock.release();
					})
					.fail(failRes -> {
						// "Not deployed" rejections have no cause, so the wrapper itself is used
						// instead of a null cause.
						future.fail(null != failRes.getCause() ? failRes.getCause() : failRes);
						asyncLock.release();
					});
				} else {
					future.fail(lockRes.cause());
				}
			});
			return;
		}
		
		Promise<Boolean, Exception, Double> promise = this.deferredUndeploy(id);
		promise
		.done(doneRes -> {
			future.complete(doneRes);
		})
		.fail(failRes -> {
			future.fail(null != failRes.getCause() ? failRes.getCause() : failRes);
		});
	}
	
	/**
	 * Starts deferredDeploy for every component before waiting, so the deployments run
	 * concurrently rather than one after another, and DeferredManager.when joins their promises.
	 * In clustered mode, all of them run inside a single lock hold.
	 */
	void deployAll(List<DeployComponent> components, Future<Void> future) {
		if (!this.isInitialized()) {
			future.fail("DeployRecords should be initialized before using it!");
			return;
		}
		
		if (null == this.localRecords) {
			this.sharedData.getLock(this.RECORDS_LOCK_NAME, lockRes -> {
				if (lockRes.succeeded()) {
					Lock asyncLock = lockRes.result();
					DeferredManager manager = new DefaultDeferredManager();
					ArrayList<Promise<Boolean, Exception, Double>> compPromises = new ArrayList<Promise<Boolean, Exception, Double>>();

					int listLen = components.size();
					for (int idx = 0; idx < listLen; idx++) {
						DeployComponent component = components.get(idx);
						Promise<Boolean, Exception, Double> promise = this.deferredDeploy(component.getIdentifier(), component.getDeployOpts());
						compPromises.add(promise);
					}

					// With no components, completes at once and releases the lock without calling
					// when.
					if (compPromises.isEmpty()) {
						future.complete();
						asyncLock.release();
						return;
					}

					manager.when(compPromises.toArray(new Promise[0]))
					.done(doneRes -> {
						future.complete();
						asyncLock.release();
					})
					.fail(failRes -> {
						// getReject holds the Exception wrapper from deferredDeploy, so unlike
						// deploy the future fails with the wrapper rather than its cause.
						Throwable cause = (Throwable) failRes.getReject();
						future.fail(cause);
						asyncLock.release();
					});
				} else {
					future.fail(lockRes.cause());
				}
			});
			return;
		}
		
		
		DeferredManager manager = new DefaultDeferredManager();
		ArrayList<Promise<Boolean, Exception, Double>> compPromises = new ArrayList<Promise<Boolean, Exception, Double>>();

		int listLen = components.size();
		for (int idx = 0; idx < listLen; idx++) {
			DeployComponent component = components.get(idx);
			Promise<Boolean, Exception, Double> promise = this.deferredDeploy(component.getIdentifier(), component.getDeployOpts());
			compPromises.add(promise);
		}

		if (compPromises.isEmpty()) {
			future.complete();
			return;
		}

		manager.when(compPromises.toArray(new Promise[0]))
		.done(doneRes -> {
			future.complete();
		})
		.fail(failRes -> {
			Throwable cause = (Throwable) failRes.getReject();
			future.fail(cause);
		});
	}
	
	/**
	 * Undeploys every recorded identifier concurrently and completes when all of them succeed. In
	 * clustered mode, the key set is fetched while the lock is held.
	 */
	void undeployAll(Future<Void> future) {
		if (!this.isInitialized()) {
			future.fail("DeployRecords should be initialized before using it!");
			return;
		}
		
		if (null == this.localRecords) {
			this.sharedData.getLock(this.RECORDS_LOCK_NAME, lockRes -> {
				if (lockRes.succeeded()) {
					Lock asyncLock = lockRes.result();
					
					this.clusterRecords.keys(keysRes -> {
						if (keysRes.succeeded()) {
							Set<String> ids = keysRes.result();
							
							DeferredManager manager = new DefaultDeferredManager();
							ArrayList<Promise<Boolean, Exception, Double>> compPromises = new ArrayList<Promise<Boolean, Exception, Double>>();
							
							Iterator<String> iter = ids.iterator();
							while (iter.hasNext()) {
								// Each call reads and removes its own record asynchronously, so
								// the key set taken above determines which identifiers are
								// attempted.
								Promise<Boolean, Exception, Double> promise = this.deferredUndeploy(iter.next());
								compPromises.add(promise);
							}
							
							if (compPromises.isEmpty()) {
								future.complete();
								asyncLock.release();
								return;
							}
							
							manager.when(compPromises.toArray(new Promise[0]))
							.done(doneRes -> {
								future.complete();
								asyncLock.release();
							})
							.fail(failRes -> {
								Throwable cause = (Throwable) failRes.getReject();
								future.fail(cause);
								asyncLock.release();
							});							
						} else {
							future.fail(keysRes.cause());
							// The lock is also released when listing keys fails, since no promises
							// will run to release it.
							asyncLock.release();
						}
					});
				} else {
					future.fail(lockRes.cause());
				}
			});
			return;
		}
		
		
		// Local mode works from the local map's current key set, in the same way as the clustered
		// branch.
		Set<String> ids = this.localRecords.keySet();
		
		DeferredManager manager = new DefaultDeferredManager();
		ArrayList<Promise<Boolean, Exception, Double>> compPromises = new ArrayList<Promise<Boolean, Exception, Double>>();
		
		Iterator<String> iter = ids.iterator();
		while (iter.hasNext()) {
			Promise<Boolean, Exception, Double> promise = this.deferredUndeploy(iter.next());
			compPromises.add(promise);
		}
		
		if (compPromises.isEmpty()) {
			future.complete();
			return;
		}

		manager.when(compPromises.toArray(new Promise[0]))
		.done(doneRes -> {
			future.complete();
		})
		.fail(failRes -> {
			// As in deployAll, the first rejected promise fails the future with the wrapping
			// Exception.
			Throwable cause = (Throwable) failRes.getReject();
			future.fail(cause);
		});
	}
}
