/**
 * The internal (development) release a declaration is tagged with: @proposed, @ready/@changing or
 * @legacy, or none of them. EvdatixApf maps each one to a development version of the meta version.
 */
enum InternalRelease
{
   NONE,
   PROPOSED,
   CHANGING,
   LEGACY,
}
