/*
 * Describes the ObjectBox schema for six stored types and returns a store builder loaded with it.
 * builder() pairs the binary model from getModel with the generated entity info objects. These are
 * registered in the same order as the model declares the entities. getModel writes, for each
 * entity, its id and uid, then its properties with their types, flags and ids, then any index ids.
 * It also writes the model-wide last entity, index and relation ids. Every call assembles a new
 * model and builder, and the class keeps no state.
 */
package com.zalletra.guestassistant;

import com.zalletra.guestassistant.chat.ChatMessage_;
import com.zalletra.guestassistant.notifications.PushToken_;
import com.zalletra.guestassistant.notifications.VisibleNotification_;
import com.zalletra.guestassistant.requests.Note_;
import com.zalletra.guestassistant.requests.Request_;
import com.zalletra.guestassistant.user.User_;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;
import io.objectbox.model.PropertyType;

/**
 * Entry point for creating the ObjectBox store with this app's entity model.
 */
public class MyObjectBox {

    /** Builds the required {@link BoxStoreBuilder} to create a {@code BoxStore}. */
    public static BoxStoreBuilder builder() {
        // The model bytes are built first and passed to the constructor; the entity(...) calls
        // that follow attach the info object for each entity named in that model.
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(ChatMessage_.__INSTANCE);
        builder.entity(User_.__INSTANCE);
        builder.entity(Note_.__INSTANCE);
        builder.entity(Request_.__INSTANCE);
        builder.entity(VisibleNotification_.__INSTANCE);
        builder.entity(PushToken_.__INSTANCE);
        return builder;
    }

    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // These last-id pairs name the highest ids in use: entity 7 is PushToken, with the same
        // uid, and index 4 is ChatMessage's serverId index, with the same uid.
        modelBuilder.lastEntityId(7, 1961401775557150345L);
        modelBuilder.lastIndexId(4, 2394977166298390918L);
        // Zero because no standalone relations are declared; Note's link to Request is a
        // relation-typed property, not a relation entry.
        modelBuilder.lastRelationId(0, 0L);

        // ChatMessage
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("ChatMessage");
        // Every entity and property has a numeric id paired with a long uid; the lastPropertyId
        // pair here repeats that of isLocalOnly, its highest-numbered property. Note, Request,
        // VisibleNotification and PushToken do the same for theirs.
        entityBuilder.id(5, 3000413348760867105L).lastPropertyId(8, 5947631387926249696L);
        // Every id property in this model carries flags 5, except those of User and PushToken,
        // which carry 133.
        entityBuilder.property("id", PropertyType.Long).id(1, 7376475326492730677L).flags(5);
        // This is the only indexed property in ChatMessage; its index id and uid match the pair
        // given to lastIndexId.
        entityBuilder.property("serverId", PropertyType.Long).id(2, 2455039526167882990L).flags(10).indexId(4, 2394977166298390918L);
        entityBuilder.property("message", PropertyType.String).id(3, 6536688290756024853L);
        entityBuilder.property("isFromUser", PropertyType.Bool).id(4, 8485984676208901023L).flags(4);
        entityBuilder.property("createdOn", PropertyType.String).id(5, 3450247102530956779L);
        entityBuilder.property("isRead", PropertyType.Bool).id(6, 1073898627097713432L).flags(4);
        entityBuilder.property("didNotifyAsRead", PropertyType.Bool).id(7, 4507575276454921364L).flags(4);
        entityBuilder.property("isLocalOnly", PropertyType.Bool).id(8, 5947631387926249696L).flags(4);
        entityBuilder.entityDone();

        // User
        entityBuilder = modelBuilder.entity("User");
        // Property ids here are not in listing order and skip some numbers, such as 30; each
        // property is identified by its own id and uid, not by where it appears in the list.
        entityBuilder.id(2, 2326611029684170151L).lastPropertyId(34, 5580883355580876347L);
        entityBuilder.property("id", PropertyType.Long).id(1, 5567464455146916468L).flags(133);
        entityBuilder.property("accessToken", PropertyType.String).id(13, 2921557157894927582L);
        entityBuilder.property("serverId", PropertyType.Long).id(2, 7017268648484641138L).flags(4);
        entityBuilder.property("userId", PropertyType.Long).id(17, 5800216975957229181L).flags(4);
        entityBuilder.property("code", PropertyType.String).id(3, 2355689182120632596L);
        entityBuilder.property("name", PropertyType.String).id(4, 3871427712085573467L);
        entityBuilder.property("email", PropertyType.String).id(5, 6010380913818263092L);
        entityBuilder.property("phone", PropertyType.String).id(6, 8383451836709667826L);
        entityBuilder.property("isDemo", PropertyType.Bool).id(7, 2760580618114001094L).flags(4);
        entityBuilder.property("countryIsoCode", PropertyType.String).id(8, 2413232608625621250L);
        entityBuilder.property("appId", PropertyType.Long).id(14, 3017558594093995220L).flags(4);
        entityBuilder.property("entityId", PropertyType.Long).id(9, 4695368447092048497L).flags(4);
        entityBuilder.property("checkInDate", PropertyType.String).id(10, 7750211489539346421L);
        entityBuilder.property("checkOutDate", PropertyType.String).id(11, 7963802383489377524L);
        entityBuilder.property("checkinLocation", PropertyType.String).id(12, 5530202617855362346L);
        entityBuilder.property("room", PropertyType.String).id(15, 8568207102310608076L);
        entityBuilder.property("language", PropertyType.String).id(16, 580371110419891347L);
        entityBuilder.property("modifiedLocally", PropertyType.Bool).id(18, 5534760405832855668L).flags(4);
        // reservationId is stored as Int, while serverId and userId use Long, so its values must
        // fit in 32 bits.
        entityBuilder.property("reservationId", PropertyType.Int).id(29, 3340450729715828998L).flags(2);
        entityBuilder.property("reservationName", PropertyType.String).id(22, 9009424807750301483L);
        entityBuilder.property("reservationNumber", PropertyType.String).id(19, 4405343093160704195L);
        entityBuilder.property("pmsReservationNumber", PropertyType.String).id(20, 4783326710687250727L);
        entityBuilder.property("roomValidated", PropertyType.Bool).id(21, 2365496312767497622L).flags(4);
        entityBuilder.property("isPreCheckinValidated", PropertyType.Bool).id(23, 3788017481904838306L).flags(4);
        entityBuilder.property("accountId", PropertyType.String).id(24, 6931551362425014222L);
        entityBuilder.property("sessionId", PropertyType.Long).id(25, 6617766259499872331L).flags(2);
        entityBuilder.property("numberOfGuests", PropertyType.Int).id(26, 3943500965180144695L).flags(2);
        entityBuilder.property("guestLastName", PropertyType.String).id(31, 5973001896760579677L);
        entityBuilder.property("title", PropertyType.String).id(27, 978144127065909393L);
        entityBuilder.property("checkoutStatus", PropertyType.String).id(28, 3749427589007886499L);
        entityBuilder.property("loopkeyRoomPin", PropertyType.String).id(32, 296228216343906680L);
        entityBuilder.property("loopkeyLockSerial", PropertyType.String).id(33, 1395533177246316812L);
        entityBuilder.entityDone();

        // Note
        entityBuilder = modelBuilder.entity("Note");
        entityBuilder.id(3, 4126355922868287922L).lastPropertyId(8, 2193456548780425692L);
        entityBuilder.property("id", PropertyType.Long).id(1, 6057527820407889087L).flags(5);
        // A relation-typed property whose second argument names its target; that name must match
        // the "Request" entity declared further down. It is backed by index 1.
        entityBuilder.property("requestId", "Request", PropertyType.Relation).id(7, 2184566852665647154L).flags(524).indexId(1, 6516496910047672598L);
        // Index 2 is Note's serverId index, separate from Request's index 3 and ChatMessage's
        // index 4.
        entityBuilder.property("serverId", PropertyType.Long).id(2, 3293811192687432201L).flags(10).indexId(2, 1123257509695407411L);
        entityBuilder.property("text", PropertyType.String).id(3, 9040063803733137261L);
        entityBuilder.property("wasSentByUser", PropertyType.Bool).id(4, 346411888055056606L).flags(2);
        entityBuilder.property("wasRead", PropertyType.Bool).id(5, 3051434521463316688L).flags(4);
        entityBuilder.property("readOn", PropertyType.String).id(6, 3137753758105106447L);
        // createdOn is stored as Date here, while ChatMessage and Request store theirs as String.
        entityBuilder.property("createdOn", PropertyType.Date).id(8, 2193456548780425692L);
        entityBuilder.entityDone();

        // Request
        entityBuilder = modelBuilder.entity("Request");
        // Request has entity id 1; its lastPropertyId pair repeats that of newData, whose id 26 is
        // the highest even though it is listed fourth.
        entityBuilder.id(1, 67722407813541471L).lastPropertyId(26, 8596259041085062253L);
        entityBuilder.property("id", PropertyType.Long).id(1, 8579729406688179186L).flags(5);
        entityBuilder.property("serverId", PropertyType.Long).id(2, 4998633122795456167L).flags(10).indexId(3, 5392832337684951447L);
        entityBuilder.property("oldData", PropertyType.String).id(7, 7533802099893099993L);
        entityBuilder.property("newData", PropertyType.String).id(26, 8596259041085062253L);
        entityBuilder.property("updatedOn", PropertyType.String).id(8, 6254705886009878262L);
        entityBuilder.property("state", PropertyType.String).id(9, 989292816382295968L);
        entityBuilder.property("createdOn", PropertyType.String).id(10, 2466153777116981649L);
        // One of only two Date properties in the model; the other is Note's createdOn.
        entityBuilder.property("lastCheckForNotes", PropertyType.Date).id(17, 2697513821695661551L);
        entityBuilder.property("unreadNotes", PropertyType.Int).id(18, 7045018956238351132L).flags(2);
        entityBuilder.property("typeId", PropertyType.Long).id(11, 2004961958199858435L).flags(2);
        entityBuilder.property("typeName", PropertyType.String).id(12, 1959057263210466018L);
        entityBuilder.property("typeIcon", PropertyType.String).id(13, 2477283700350463708L);
        entityBuilder.property("typeImage", PropertyType.String).id(14, 5155431167409855256L);
        entityBuilder.property("typeBackgroundImage", PropertyType.String).id(15, 2976557886523267992L);
        entityBuilder.property("lastNoteCreatedOn", PropertyType.String).id(19, 1892839670712755255L);
        entityBuilder.property("mostRecentCachedNote", PropertyType.String).id(20, 4827135618390933358L);
        entityBuilder.property("needsNotesUpdate", PropertyType.Bool).id(21, 2347748134783237216L).flags(4);
        entityBuilder.property("userFields", PropertyType.String).id(22, 3886660208694981636L);
        entityBuilder.property("content", PropertyType.String).id(23, 808030012184203701L);
        entityBuilder.property("uniworld", PropertyType.String).id(25, 690996874227028949L);
        entityBuilder.entityDone();

        // VisibleNotification
        entityBuilder = modelBuilder.entity("VisibleNotification");
        entityBuilder.id(6, 1514451033748165836L).lastPropertyId(7, 4607589449462404932L);
        entityBuilder.property("id", PropertyType.Long).id(1, 824864415450507328L).flags(5);
        entityBuilder.property("message", PropertyType.String).id(2, 7062352104831400388L);
        // title has id 6 although it is listed right after message (id 2); ids, not positions,
        // identify properties.
        entityBuilder.property("title", PropertyType.String).id(6, 8636013286352148317L);
        entityBuilder.property("action", PropertyType.String).id(3, 4373488710803991981L);
        entityBuilder.property("time", PropertyType.String).id(4, 6557475296619040889L);
        entityBuilder.property("isRead", PropertyType.Bool).id(5, 8348396330414256675L).flags(4);
        entityBuilder.property("entityId", PropertyType.Long).id(7, 4607589449462404932L).flags(2);
        entityBuilder.entityDone();

        // PushToken
        entityBuilder = modelBuilder.entity("PushToken");
        // PushToken's id and uid are the pair given to lastEntityId, which makes it the
        // highest-numbered entity; no entity in this model uses id 4.
        entityBuilder.id(7, 1961401775557150345L).lastPropertyId(6, 1332565634240560840L);
        entityBuilder.property("id", PropertyType.Long).id(1, 3188103809401352936L).flags(133);
        entityBuilder.property("token", PropertyType.String).id(2, 8748449460729382470L);
        entityBuilder.property("appId", PropertyType.Long).id(3, 7581814401184999596L).flags(4);
        entityBuilder.property("entityId", PropertyType.Long).id(4, 4633063791479103609L).flags(4);
        entityBuilder.property("userId", PropertyType.Long).id(5, 5302112661418796958L).flags(4);
        // serverId is a String here, unlike the Long serverId of ChatMessage, User, Note and
        // Request.
        entityBuilder.property("serverId", PropertyType.String).id(6, 1332565634240560840L);
        entityBuilder.entityDone();

        // Serialises the whole description into the byte array that builder() hands to
        // BoxStoreBuilder.
        return modelBuilder.build();
    }
}
