/*
 * Parses an XML ring-tone query reply into a list of RingtoneData entries, one per ring element
 * under a DistinctiveRingQuery root, using VTD-XML. processXml builds the list in the
 * ringToneQueryList field, which getRingToneQueryList hands out. The field stays null until a
 * reply with that root has been parsed. JSON replies yield null.
 */
package net.dallania.gadget.bhnlib.http.response;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.util.ArrayList;
import java.util.List;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpResponse;

public class RingtoneHttpResponse extends AbstractHttpResponse {

    private final static String TAG = "RingtoneHttpResponse";

    public List<RingtoneData> getRingToneQueryList() {
        return ringToneQueryList;
    }

    /**
     * Replaced by a new list on each parse that finds the root. Entries already added stay in the
     * list if a later ring throws.
     */
    private List<RingtoneData> ringToneQueryList;


    public RingtoneHttpResponse(AbstractHttpRequest req, HttpResponse res) {
        super(req, res);
    }

    @Override
    protected CommonResponse processJson() {
        return null;
    }

    @Override
    protected CommonResponse processXml() {
        try {
            VTDGen vg = new VTDGen();
            vg.setDoc(responseData);

            vg.parse(true);
            VTDNav vn = vg.getNav();
            AutoPilot ap = new AutoPilot();
            ap.bind(vn);
            vn.toElement(VTDNav.ROOT);

            ap.selectXPath("/DistinctiveRingQuery");
            if (ap.evalXPath() != -1) {
                ringToneQueryList = new ArrayList<RingtoneData>();
                ap.selectXPath("/DistinctiveRingQuery/ring");
                // Each match leaves the cursor on a ring element. The cursor must be back on that
                // ring before the next evalXPath, which the PARENT step at the end of the loop
                // does.
                while (ap.evalXPath() != -1) {
                    RingtoneData ring = new RingtoneData();
                    // Children are read in order: ring_index, then ring_name and ring_url as its
                    // following siblings. If a child is out of order, the later lookups can fail
                    // and leave those fields unset.
                    boolean onChild = vn.toElement(VTDNav.FIRST_CHILD, "ring_index");
                    if (onChild) {
                        // A non-numeric ring_index throws NumberFormatException, which ends the
                        // whole loop in the catch below.
                        ring.setRing_index(Integer.parseInt(vn.toString(vn.getText())));
                    }
                    // The direction depends on where the cursor sits: on a child once a lookup has
                    // succeeded, otherwise still on ring. Example: a ring with only ring_name and
                    // ring_url misses ring_index, finds ring_name via FIRST_CHILD, then finds
                    // ring_url via NEXT_SIBLING, and keeps ring_index 0.
                    if (vn.toElement(onChild ? VTDNav.NEXT_SIBLING : VTDNav.FIRST_CHILD, "ring_name")) {
                        onChild = true;
                        ring.setRing_name(vn.toString(vn.getText()));
                    }
                    if (vn.toElement(onChild ? VTDNav.NEXT_SIBLING : VTDNav.FIRST_CHILD, "ring_url")) {
                        onChild = true;
                        ring.setRing_url(vn.toString(vn.getText()));
                    }
                    ringToneQueryList.add(ring);
                    if (onChild) {
                        vn.toElement(VTDNav.PARENT);
                    }
                }
            }

            // Called with a constant 0, not a parsed error code, and skipped when parsing throws.
            setHttpResponseState(LibUtils.isSuccessResponse(0));
        } catch (Exception e) {
            BHNLog.d(TAG, "caught exception: " + e.getMessage());
        }
        // The returned object carries errorcode 0 whatever the parse outcome. The rings are read
        // through getRingToneQueryList, not through this return value.
        CommonResponse res = new CommonResponse();
        res.errorcode = 0;
        return res;
    }


    public static class RingtoneData {
        private int ring_index;
        private String ring_name;
        private String ring_url;
        /**
         * Not filled from XML; callers set it through setRingtoneResourceId.
         */
        private int ringLocalResourceId;

        public int getRing_index() {
            return ring_index;
        }

        public void setRing_index(int ring_index) {
            this.ring_index = ring_index;
        }

        public String getRing_name() {
            return ring_name;
        }

        public void setRing_name(String ring_name) {
            this.ring_name = ring_name;
        }

        public String getRing_url() {
            return ring_url;
        }

        public void setRing_url(String ring_url) {
            this.ring_url = ring_url;
        }

        public void setRingtoneResourceId(int resId) {
            this.ringLocalResourceId = resId;
        }

        public int getRingtoneResourceId() {
            return ringLocalResourceId;
        }

        /**
         * Equality and hashCode use ring_index alone, so two entries with the same index but
         * different names, URLs or resource ids count as equal, for example in a HashSet.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof RingtoneData)) {
                return false;
            }
            RingtoneData argRingtoneData = (RingtoneData) o;
            if(argRingtoneData.getRing_index() == this.ring_index) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return ring_index;
        }
    }
}
