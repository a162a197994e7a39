/*
 * Bundles a stub emitter and a meta-type emitter built for the same filename, and hands option
 * processing and object emission to both in turn, stub emitter first.
 */
import java.util.ArrayList;

public class CsEmitter extends EvdatixEmitter
{
   private final CsStubEmitter     _stubEmitter;
   private final CsMetaTypeEmitter _metaTypeEmitter;

   CsEmitter(EvdatixApf evdatixApf, String filename)
   {
      // The base is built without a filename; only the two delegate emitters receive it.
      super(evdatixApf);
      _stubEmitter     = new CsStubEmitter(evdatixApf, filename);
      _metaTypeEmitter = new CsMetaTypeEmitter(evdatixApf, filename);
   }

   @Override
   public void processOptions()
   {
      _stubEmitter.processOptions();
      _metaTypeEmitter.processOptions();
   }

   @Override
   public void emitObjects(ArrayList<EvdatixType.Object> objects)
   {
      _stubEmitter.emitObjects(objects);
      _metaTypeEmitter.emitObjects(objects);
   }
}
