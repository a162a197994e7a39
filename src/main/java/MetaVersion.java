import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import evdatix.EmitterOptions;
import evdatix.featureList;
import evdatix.service;

/**
 * The meta-version of a namespace whose package is annotated @metaVersion: the CHANGING version
 * for in-progress changes, after the namespace's latest released version. It creates the
 * development versions that declarations tagged @proposed or @legacy resolve to, and with them
 * forms the namespace's synthetic chain, oldest first:
 *
 * <pre>
 *   latest released -> &lt;pkg&gt;.proposed (PROPOSED) -> &lt;pkg&gt;.changing (this) -> &lt;pkg&gt;.legacy (LEGACY)
 * </pre>
 *
 * The legacy version follows the meta-version, so the meta-version is its namespace parent.
 */
class MetaVersion extends SyntheticVersion
{
   static final String CHANGING_ID = "changing";
   static final String PROPOSED_ID = "proposed";
   static final String LEGACY_ID = "legacy";

   private final service _service;
   private final EmitterOptions _emitterOptions;
   private final DerivedVersion _proposedVersion;
   private final DerivedVersion _legacyVersion;
   private final ArrayList<Version> _syntheticVersions = new ArrayList<Version>();
   private Set<String> _validFeatures = Collections.emptySet();

   MetaVersion(Version previousVersion, service svc, EmitterOptions emitterOptions)
   {
      super(previousVersion, CHANGING_ID);
      _service = svc;
      _emitterOptions = emitterOptions;
      _proposedVersion = new DerivedVersion(this, PROPOSED_ID, Version.Kind.PROPOSED);
      _legacyVersion = new DerivedVersion(this, LEGACY_ID, Version.Kind.LEGACY);
      _syntheticVersions.add(_proposedVersion);
      _syntheticVersions.add(this);
      _syntheticVersions.add(_legacyVersion);
   }

   @Override
   public Version.Kind getKind()
   {
      return Version.Kind.CHANGING;
   }

   @Override
   public service getService()
   {
      return _service;
   }

   public EmitterOptions getEmitterOptions()
   {
      return _emitterOptions;
   }

   /**
    * The synthetic versions of the namespace, oldest first; see the class comment.
    */
   public ArrayList<Version> getSyntheticVersions()
   {
      return _syntheticVersions;
   }

   public Version getProposedVersion()
   {
      return _proposedVersion;
   }

   /**
    * The version that declarations tagged with the given internal release belong to.
    */
   public Version getDevelopmentVersion(InternalRelease release)
   {
      switch (release) {
      case PROPOSED:
         return _proposedVersion;
      case CHANGING:
         return this;
      case LEGACY:
         return _legacyVersion;
      default:
         return null;
      }
   }

   /**
    * The features that @feature may name in this namespace, from the package's @featureList.
    */
   public void setValidFeatures(featureList features)
   {
      _validFeatures = new HashSet<String>(Arrays.asList(features.value()));
   }

   public boolean isValidFeature(String feature)
   {
      return _validFeatures.contains(feature);
   }
}
