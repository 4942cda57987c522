/*
 * Stand-in for the commitment types of the outside XAdES library (abc.xades), which no registry
 * serves.
 */
package abc.xades;

public class CommitmentTypeIndication {

    public enum StdCommitmentType {
        ProofOfApproval("http://uri.etsi.org/01903/v1.2.2#ProofOfApproval");

        public final String id;

        StdCommitmentType(String id) {
            this.id = id;
        }
    }

    public void addCommitmentTypeIndication(StdCommitmentType type) {
        throw new UnsupportedOperationException("addCommitmentTypeIndication");
    }

    public void addCommitmentTypeIndication(String id, String qualifier, String mimeType) {
        throw new UnsupportedOperationException("addCommitmentTypeIndication");
    }
}
