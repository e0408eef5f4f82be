/*
 * Part of the room box stand-in (see BoxServer): the E messages the app sends to the box, each answered from and
 * into the Room. E400 carries a control type and value (the table the app's *_KME operations send).
 */
package standin.box;

import java.util.List;
import java.util.Map;

final class RoomMessages
{
    private Room room;

    void install(BoxServer server)
    {
        room = server.room;
        server.register("E406", this::bind);
        server.register("E400", this::control);
        server.register("E000", this::service);
        server.register("E402", m -> page(m, room.queue, true));
        server.register("E412", m -> page(m, room.sung, false));
        server.register("E404", m -> m.put("statusid", "1"));
        server.register("E408", m -> {
            synchronized (room)
            {
                room.blessings.add(m.str("blessingstring"));
            }
        });
        server.register("E424", this::status);
        server.register("E426", this::recordings);
        server.register("E428", this::shareCode);
        server.register("E430", m -> {   // a picture the phone put on the cloud's file server, for the big screen
            synchronized (room)
            {
                room.pictures.add(m.str("url"));
            }
        });
        server.register("E432", m -> {   // a photo MV: the blessing text and the photos' addresses
            if (m.records.size() < 6 || m.records.size() > 20)
            {
                m.fail(BoxServer.E_PARAM, "照片数量须为6到20张");
                return;
            }
            synchronized (room)
            {
                List<String> photos = new java.util.ArrayList<String>();
                for (Map<String, String> r : m.records)
                {
                    photos.add(r.get("url"));
                }
                room.photoMvs.add(new Room.PhotoMv(m.str("blessword"), photos));
            }
        });
        server.register("E434", m -> {
            synchronized (room)
            {
                room.magicFaces.add(m.str("name"));
            }
        });
        server.register("E438", m -> {
            for (String[] effect : Room.MV_EFFECTS)
            {
                Map<String, String> r = m.addRecord();
                r.put("effectid", effect[0]);
                r.put("effectname", effect[1]);
            }
        });
        new GameMessages().install(server);
    }

    /** The phone binds with the box's bind code and a token (the cloud's, or "0" without one). */
    private void bind(Message m)
    {
        if (!room.bindCode.equals(m.bindCode()))
        {
            m.fail(BoxServer.E_BIND_CODE, "房间绑定码错误");
        }
        else if (m.str("token") == null)
        {
            m.fail(BoxServer.E_PARAM, "缺少令牌");
        }
        else
        {
            m.put("roomid", room.roomId);
            m.put("roomname", room.roomName);
            m.put("companycode", room.bindCode.substring(3, 8));
            m.put("supportflag", Room.SUPPORT_FLAGS);
        }
    }

    private void control(Message m)
    {
        int type = m.num(m.body, "controltype", -1);
        String value = m.str("controlvalue");
        int v = m.num(m.body, "controlvalue", -1);
        synchronized (room)
        {
            switch (type)
            {
                case 10: // play/pause, skip, sing again, original/accompaniment
                    if (v == 1)
                    {
                        room.playing = !room.playing;
                    }
                    else if (v == 2)
                    {
                        room.skip();
                    }
                    else if (v == 3)
                    {
                        room.playing = true;
                    }
                    else if (v == 4)
                    {
                        room.original = !room.original;
                    }
                    break;
                case 20: // volumes and mute
                    if (v == 10)
                    {
                        room.muted = !room.muted;
                    }
                    else if (v == 1 || v == 2)
                    {
                        room.micVolume = Room.volume(room.micVolume + (v == 1 ? 1 : -1));
                    }
                    else if (v == 3 || v == 4)
                    {
                        room.musicVolume = Room.volume(room.musicVolume + (v == 3 ? 1 : -1));
                    }
                    else if (v == 5 || v == 6)
                    {
                        room.ampVolume = Room.volume(room.ampVolume + (v == 5 ? 1 : -1));
                    }
                    else if (v == 9)
                    {
                        room.tone = 0;
                    }
                    break;
                case 21:
                    room.micEffect = v;
                    break;
                case 22:
                    room.ambience = v >= 1 && v <= 4 ? new String[]{"cheer", "boo", "drum", "cabasa"}[v - 1] : null;
                    break;
                case 30:
                    room.lightStyle = v;
                    break;
                case 31: // scenes, brightness, temperature
                    if (v == 21 || v == 22)
                    {
                        room.brightness += v == 21 ? 1 : -1;
                    }
                    else if (v == 60 || v == 61)
                    {
                        room.temperature += v == 60 ? 1 : -1;
                    }
                    else
                    {
                        room.lightScene = v;
                    }
                    break;
                case 40: // order, sing next, take off
                    if (!room.add(song(m, value)))
                    {
                        m.fail(BoxServer.E_ALREADY_ORDERED, "此歌曲已点播");
                    }
                    break;
                case 41:
                    room.top(song(m, value));
                    break;
                case 42:
                    if (!room.delete(value))
                    {
                        m.fail(BoxServer.E_NOT_FOUND, "歌曲不在已点列表中");
                    }
                    break;
                case 50: // MV recording, its effect, grading
                case 51:
                    room.recording = room.current() != null;
                    break;
                case 52:
                    room.mvEffect = v;
                    break;
                case 53:
                    room.stopRecording();
                    break;
                case 54:
                    room.gradeMode = !room.gradeMode;
                    break;
                case 1: // power
                case 101: // the box's remote keys
                    break;
                default:
                    m.fail(BoxServer.E_PARAM, "unknown control " + type);
                    return;
            }
        }
        m.put("controltype", type);
        m.put("controlvalue", value);
    }

    private static Room.Song song(Message m, String songId)
    {
        Room.Song song = new Room.Song(songId);
        song.kp = m.str("kp");
        song.flowId = m.str("flow_id");
        if (!m.records.isEmpty())
        {
            song.name = m.records.get(0).getOrDefault("songname", song.name);
            song.singer = m.records.get(0).getOrDefault("singername", song.singer);
        }
        return song;
    }

    /** E000: service call (msgid 851, status true/false) and ordering by id (msgid 10103). */
    private void service(Message m)
    {
        if ("851".equals(m.str("msgid")))
        {
            room.serviceCalled = Boolean.parseBoolean(m.str("status"));
        }
        else if ("10103".equals(m.str("msgid")) && "add".equals(m.str("action")))
        {
            room.add(new Room.Song(m.str("id")));
        }
        else
        {
            m.fail(BoxServer.E_PARAM, "unknown msgid " + m.str("msgid"));
        }
    }

    /** A page (startpos, num) of the queue or the sung list. */
    private void page(Message m, List<Room.Song> songs, boolean queue)
    {
        synchronized (room)
        {
            int start = Math.max(0, m.num(m.recordAttrs, "startpos", 0));
            int num = m.num(m.recordAttrs, "num", -1);
            num = num < 0 ? songs.size() : num;
            m.putRecordAttr("total", songs.size());
            m.putRecordAttr("startpos", start);
            m.putRecordAttr("timestamp", System.currentTimeMillis());
            for (int i = start; i < songs.size() && i < start + num; i++)
            {
                Room.Song s = songs.get(i);
                Map<String, String> r = m.addRecord();
                r.put("songid", s.id);
                r.put("songname", s.name);
                r.put("singername", s.singer);
                r.put("kp", s.kp);
                r.put("flow_id", s.flowId);
                r.put("i", String.valueOf(i));
                r.put("sr", "1"); // ordered from a phone (the stand-in has no song console)
                if (queue)
                {
                    r.put("sch", i == 0 ? "1" : "0");
                }
            }
        }
    }

    private void status(Message m)
    {
        synchronized (room)
        {
            m.put("selectednum", room.queue.size());
            m.put("sungnum", room.sung.size());
            m.put("recordnum", room.recordings.size());
            m.put("currentsongname", room.queue.size() > 0 ? room.queue.get(0).name : null);
            m.put("nextsongname", room.queue.size() > 1 ? room.queue.get(1).name : null);
            m.put("playstatus", room.playing ? 1 : 0);
            m.put("musicvol", room.musicVolume);
            m.put("tonevol", room.tone);
            m.put("micvol", room.micVolume);
            m.put("ori", room.original ? 1 : 0);
            m.put("mute", room.muted ? 1 : 0);
        }
    }

    /** E426: a page (startpos, num) of the recordings made on the box. */
    private void recordings(Message m)
    {
        synchronized (room)
        {
            int start = Math.max(0, m.num(m.recordAttrs, "startpos", 0));
            int num = m.num(m.recordAttrs, "num", -1);
            num = num < 0 ? room.recordings.size() : num;
            int n = 0;
            for (int i = start; i < room.recordings.size() && n < num; i++, n++)
            {
                Room.Recording rec = room.recordings.get(i);
                Map<String, String> r = m.addRecord();
                r.put("recordid", rec.id);
                r.put("songid", rec.song.id);
                r.put("songname", rec.song.name);
                r.put("singername", rec.song.singer);
                r.put("kp", rec.song.kp);
                r.put("sharecode", rec.shareCode);
                r.put("type", "1");
                r.put("filetype", "0");   // the kinds the app reads: 0 a recording, 1 an MV, 2 a photo MV, 3 dream works
                r.put("sr", "1");
            }
            m.putRecordAttr("totalnum", room.recordings.size());
            m.putRecordAttr("startpos", start);
            m.putRecordAttr("recordsnum", n);
            m.putRecordAttr("timestamp", System.currentTimeMillis());
            m.putRecordAttr("downable", 1);
        }
    }

    /** E428: a recording's share code is checked before it is published. */
    private void shareCode(Message m)
    {
        synchronized (room)
        {
            for (Room.Recording rec : room.recordings)
            {
                if (rec.shareCode.equals(m.str("sharecode")))
                {
                    return;
                }
            }
        }
        m.fail(BoxServer.E_NOT_FOUND, "录音不存在");
    }
}
