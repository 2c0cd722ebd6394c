package com.vellebex.reader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class GuardInbox {
    static final class Entry { final String id, token, title; final boolean unread; Entry(String id,String token,String title,boolean unread){this.id=id;this.token=token;this.title=title;this.unread=unread;} boolean validToken(){return token!=null&&token.matches("[a-f0-9]{64}");}}
    private String scope=""; private List<Entry>entries=new ArrayList<>(); private final Set<String>seen=new HashSet<>();
    boolean loaded=false, storage=false, supported=false;
    boolean scope(String value){ if(scope.equals(value))return false; scope=value; entries.clear(); seen.clear(); loaded=storage=supported=false; return true; }
    boolean replace(String value,List<Entry>next,boolean persistent,boolean backendSupported){ scope(value); Set<String>keys=new HashSet<>(); List<Entry>bounded=new ArrayList<>(); Set<String>ids=new HashSet<>(); boolean fresh=false; for(Entry item:next){ if(bounded.size()>=200 || item==null || item.id==null || !item.id.matches("[a-zA-Z0-9_-]{1,100}") || !ids.add(item.id))continue; bounded.add(item); String key=item.id+":"+item.token; keys.add(key); if(item.unread && !seen.contains(key))fresh=true;} entries=bounded; seen.clear(); seen.addAll(keys); loaded=true; storage=persistent; supported=backendSupported; return fresh; }
    List<Entry>entries(){return Collections.unmodifiableList(new ArrayList<>(entries));} int unread(){int count=0; for(Entry e:entries)if(e.unread)count++; return count;}
    boolean readable(Entry candidate){if(!loaded||!storage||!supported||candidate==null||!candidate.validToken())return false; for(Entry e:entries)if(e.id.equals(candidate.id)&&candidate.token.equals(e.token))return e.unread; return false;}
    boolean confirmed(String expectedScope,Entry candidate){ if(!scope.equals(expectedScope)||!readable(candidate))return false; List<Entry>next=new ArrayList<>(); for(Entry e:entries)next.add(e.id.equals(candidate.id)&&candidate.token.equals(e.token)?new Entry(e.id,e.token,e.title,false):e); entries=next; return true; }
}
