/*
 * Decodes a group metadata record value through GroupMetadataManager and keeps only its protocol,
 * which may be null, and its member list.
 */
package kafka.coordinator.group

import org.apache.kafka.common.utils.Time

object Utils {

  def readGroupMessageValue(groupId: String, buffer: java.nio.ByteBuffer): (String, List[MemberMetadata]) = {
    val groupMetadata = GroupMetadataManager.readGroupMessageValue(groupId, buffer, Time.SYSTEM)
    (groupMetadata.protocolOrNull, groupMetadata.allMemberMetadata)
  }
}
