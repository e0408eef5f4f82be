/*
 * Part of the room box stand-in (see BoxServer): the remote games on the box (E500-E510). A join without a game id
 * starts a game of the given type; each joining customer becomes a player of it.
 */
package standin.box;

import java.util.Map;

final class GameMessages
{
    private Room room;

    void install(BoxServer server)
    {
        room = server.room;
        server.register("E500", this::list);
        server.register("E502", m -> {
            Room.Game game = player(m);
            if (game != null)
            {
                m.put("gametype", game.type);
            }
        });
        server.register("E504", this::join);
        server.register("E506", m -> {
            Room.Game game = game(m);
            if (game != null)
            {
                for (String id : String.valueOf(m.str("playerid")).split(","))
                {
                    game.players.remove(id);
                }
            }
        });
        server.register("E508", m -> {
            if (player(m) != null)
            {
                room.games.remove(m.str("gameid"));
            }
        });
        server.register("E510", m -> {
            Room.Game game = player(m);
            if (game != null)
            {
                game.lastControl = m.num(m.body, "controlcode", -1);
            }
        });
    }

    private void list(Message m)
    {
        int start = Math.max(0, m.num(m.body, "startpos", 0));
        int num = m.num(m.body, "recordsnum", -1);
        int n = 0;
        num = num < 0 ? Room.GAME_TYPES.length : num;
        for (int i = start; i < Room.GAME_TYPES.length && n < num; i++, n++)
        {
            Map<String, String> r = m.addRecord();
            r.put("gametype", Room.GAME_TYPES[i][0]);
            r.put("gamename", Room.GAME_TYPES[i][1]);
        }
        m.put("totalnum", Room.GAME_TYPES.length);
        m.put("startpos", start);
        m.put("recordsnum", n);
    }

    private void join(Message m)
    {
        synchronized (room)
        {
            Room.Game game = room.games.get(String.valueOf(m.str("gameid")));
            if (game == null)
            {
                String type = m.str("gametype");
                boolean known = false;
                for (String[] t : Room.GAME_TYPES)
                {
                    known |= t[0].equals(type);
                }
                if (!known)
                {
                    m.fail(BoxServer.E_NOT_FOUND, "没有这个游戏");
                    return;
                }
                game = new Room.Game(room.nextId("game"), type);
                room.games.put(game.id, game);
            }
            String playerId = room.nextId("player");
            String nickname = m.str("customer") != null ? m.str("customer") : playerId;
            game.players.put(playerId, nickname);
            m.put("gameid", game.id);
            m.put("playerid", playerId);
            m.put("playernickname", nickname);
        }
    }

    private Room.Game game(Message m)
    {
        Room.Game game = room.games.get(String.valueOf(m.str("gameid")));
        if (game == null)
        {
            m.fail(BoxServer.E_NOT_FOUND, "游戏不存在");
        }
        return game;
    }

    /** The game of a message whose player is in it, else null (and the reply fails). */
    private Room.Game player(Message m)
    {
        Room.Game game = game(m);
        if (game != null && !game.players.containsKey(m.str("playerid")))
        {
            m.fail(BoxServer.E_NOT_FOUND, "玩家不在游戏中");
            return null;
        }
        return game;
    }
}
