/*
 * An empty final class that declares no members.
 */
package app.browser;

final class Worker {
}
