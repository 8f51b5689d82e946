/*
 * A catalog view taken at one moment: isCurrent tells whether the catalog is unchanged since, and
 * resolveExact returns the verified package of one exact release as the view recorded it.
 */
package soltenix.plugin.contract;

public interface PluginReleaseResolutionView {
    boolean isCurrent();

    VerifiedPluginPackage resolveExact(PluginReleaseSelection selection);
}
