package com.nortetix.mirror.model;

/**
 * Whether deletions are synced in both directions or only to the spoke.
 */
public enum DeletionOption {
	bothDirections, spokeOnly
}
