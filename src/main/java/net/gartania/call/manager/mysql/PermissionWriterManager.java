/*
 * MySQL variant that adds nothing and uses the inherited permission writer unchanged.
 */
package net.gartania.call.manager.mysql;

public class PermissionWriterManager extends net.gartania.call.manager.PermissionWriterManager {
}
